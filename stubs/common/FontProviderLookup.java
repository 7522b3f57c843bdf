// Stand-in for emoji2's default font-provider lookup: finds the installed emoji font provider; none is installed here.
package common;

import android.content.Context;
import android.content.Intent;
import emoji.FontMetadataLoader;

public final class FontProviderLookup {
    private FontProviderLookup() {}

    public static final class Config {
        public final FontMetadataLoader metadataLoader;

        public Config(FontMetadataLoader metadataLoader) {
            this.metadataLoader = metadataLoader;
        }
    }

    public static Config lookup(Context context) {
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        if (context.getPackageManager().queryIntentContentProviders(intent, 0).isEmpty()) return null;
        return new Config(new FontMetadataLoader());
    }
}
