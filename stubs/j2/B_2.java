// Stand-in for Media3's API-35 call helpers for EditingEndedEvent.Builder (R8-renamed j2.B_2).
package j2;

import android.media.metrics.EditingEndedEvent;
import android.media.metrics.MediaItemInfo;

public final class B_2 {
    private B_2() {}

    public static void j(EditingEndedEvent.Builder builder, int percent) {
        builder.setFinalProgressPercent(percent);
    }

    public static void k(EditingEndedEvent.Builder builder, MediaItemInfo info) {
        builder.addInputMediaItemInfo(info);
    }

    public static void o(EditingEndedEvent.Builder builder, MediaItemInfo info) {
        builder.setOutputMediaItemInfo(info);
    }
}
