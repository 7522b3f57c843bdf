// Stand-in for a Flutter plug-in holding its method channel (null once closed) and writing its log.
package bridge;

import android.util.Log;
import io.flutter.plugin.common.MethodChannel;

public class MethodChannelPlugin {
    public MethodChannel methodChannel;

    public void log(LogLevel level, String message) {
        if (level == LogLevel.WARNING) Log.w("MethodChannelPlugin", message);
    }
}
