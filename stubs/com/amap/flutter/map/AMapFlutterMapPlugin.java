// Stand-in for the AMap Flutter map plugin's entry, which is not in this tree: it registers the
// platform view type "com.amap.flutter.map", each view an AMapPlatformView on the engine's messenger.
package com.amap.flutter.map;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class AMapFlutterMapPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        binding.getPlatformViewRegistry().registerViewFactory("com.amap.flutter.map", new PlatformViewFactory() {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                return new AMapPlatformView(context, viewId, messenger);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
