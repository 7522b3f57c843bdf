// Stand-in for Media3's MediaItem: a media source named by its URI.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    private MediaItem() {
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem();
    }
}
