// Stand-in for CameraX's DebugUtils.readableUs: a microsecond count as h:mm:ss.mmm.
package format;

import java.util.Locale;

public final class DurationFormat {
    private DurationFormat() {}

    public static String formatMicros(long micros) {
        long ms = micros / 1000;
        return String.format(Locale.US, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
