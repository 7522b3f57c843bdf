// Stand-in for the heartbeat storage's helpers (R8-renamed u6.h_2): the today-count key (c) and a day stamp (b).
package u6;

import V0.e_2;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class h_2 {
    public static final e_2 c = new e_2("fire-count");

    private h_2() {}

    public static String b(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
