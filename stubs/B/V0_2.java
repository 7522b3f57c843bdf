// Stand-in for Media3's API-35 call helpers for EditingEndedEvent.Builder (R8-renamed B.V0_2): new builder (g), exporter name (h), muxer name (n).
package B;

import android.media.metrics.EditingEndedEvent;

public final class V0_2 {
    private V0_2() {}

    public static EditingEndedEvent.Builder g(int finalState) {
        return new EditingEndedEvent.Builder(finalState);
    }

    public static EditingEndedEvent.Builder h(EditingEndedEvent.Builder builder) {
        return builder.setExporterName("androidx.media3:media3-transformer");
    }

    public static void n(EditingEndedEvent.Builder builder, String muxerName) {
        builder.setMuxerName(muxerName);
    }
}
