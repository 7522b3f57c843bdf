// Stand-in for the home_widget Flutter plugin (es.antonborri.home_widget): on its channel "home_widget",
// saveWidgetData keeps a string (null removes it) in the HomeWidgetPreferences that widgets read,
// and updateWidget sends a widget provider its update for all its placed widgets.
package es.antonborri.home_widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class HomeWidgetPlugin implements FlutterPlugin {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "home_widget");
        channel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("saveWidgetData")) {
                String id = call.argument("id");
                // Only a String is read here, but the home_widget plugin also stores booleans and
                // numbers.
                String data = call.argument("data");
                SharedPreferences.Editor prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
                result.success((data == null ? prefs.remove(id) : prefs.putString(id, data)).commit());
            } else if (call.method.equals("updateWidget")) {
                // Only qualifiedAndroidName is used here, while the real plugin can also build the
                // class name from the package name and a short name.
                ComponentName provider = new ComponentName(context.getPackageName(), call.<String>argument("qualifiedAndroidName"));
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
                result.success(true);
            } else {
                // Here every method except these two gets notImplemented, while the real plugin
                // also answers others such as getWidgetData.
                result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
