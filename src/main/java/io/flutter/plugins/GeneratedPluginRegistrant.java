package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the Flutter plugins that the app carries with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new arcore.plugin.ArCorePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin arcore_flutter_plus, arcore.plugin.ArCorePlugin", e);
    }
  }
}
