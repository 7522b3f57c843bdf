/*
 * Adds each plugin to the Flutter engine, each in its own try block. A plugin whose construction
 * or registration throws is logged under TAG with its package and class, and the later plugins are
 * still added.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the Flutter plugins that the app carries with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  /**
   * Order is fixed: AR, map, location, then home widget. A failure in one leaves the others
   * registered.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new arcore.plugin.ArCorePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin arcore_flutter_plus, arcore.plugin.ArCorePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.amap.flutter.map.AMapFlutterMapPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin amap_flutter_map, com.amap.flutter.map.AMapFlutterMapPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.location.LocationPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin location, app.location.LocationPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new es.antonborri.home_widget.HomeWidgetPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin home_widget, es.antonborri.home_widget.HomeWidgetPlugin", e);
    }
  }
}
