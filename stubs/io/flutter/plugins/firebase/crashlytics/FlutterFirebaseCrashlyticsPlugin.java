// Stand-in for the firebase_crashlytics Flutter plugin: no reports are sent from here.
package io.flutter.plugins.firebase.crashlytics;

import java.util.Map;

public class FlutterFirebaseCrashlyticsPlugin {
    /** Records a report given as a map; completes the task with the failure. */
    public static void d(FlutterFirebaseCrashlyticsPlugin plugin, Map<?, ?> report, m5.k completer) {
        completer.c(new IllegalStateException("Crashlytics is not available"));
    }

    /** Checks for unsent reports; none are kept here. */
    public static void a(FlutterFirebaseCrashlyticsPlugin plugin, m5.k completer, T5.g_2 request) {
        completer.b(Boolean.FALSE);
    }
}
