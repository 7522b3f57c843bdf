// Stand-in for the firebase_core Flutter plugin: no Firebase app can be set up here, so each task fails.
package io.flutter.plugins.firebase.core;

public class FlutterFirebaseCorePlugin {
    /** Initializes the core for a request; completes the task with the failure. */
    public static void n(FlutterFirebaseCorePlugin plugin, T5.g_2 request, m5.k completer) {
        completer.c(new IllegalStateException("Firebase is not available"));
    }
}
