// Stand-in for emoji2's EmojiCompat initializer: the context its font is looked up in.
package startup;

import android.content.Context;

public class EmojiInit {
    public final Context context;

    public EmojiInit(Context context) {
        this.context = context;
    }
}
