// Stand-in for CameraX's TimeProvider: the uptime and realtime clocks in microseconds.
package encoder;

import android.os.SystemClock;

public class TimebaseSource {
    public long uptimeUs() {
        return SystemClock.uptimeMillis() * 1000L;
    }

    public long realtimeUs() {
        return SystemClock.elapsedRealtime() * 1000L;
    }
}
