// Stand-in for the AMap Flutter map plugin's map view controller, which is not in this tree: it makes
// the platform view (nothing is drawn), the map, the view's channel "amap_flutter_map_<id>" and the
// overlay controllers, and hands each call to the controller that registered its method id.
package com.amap.flutter.map;

import android.content.Context;
import android.view.View;
import com.amap.api.maps.AMap;
import com.amap.flutter.map.overlays.ground.GroundOverlaysController;
import com.amap.flutter.map.overlays.tile.UrlTileOverlaysController;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import java.util.HashMap;
import java.util.Map;

public class AMapPlatformView implements MethodChannel.MethodCallHandler, PlatformView {
    public final AMap amap = new AMap();
    private final View mapView;
    private final MethodChannel channel;
    private final Map<String, MyMethodCallHandler> handlers = new HashMap<>();

    public AMapPlatformView(Context context, int id, BinaryMessenger messenger) {
        mapView = new View(context);
        channel = new MethodChannel(messenger, "amap_flutter_map_" + id);
        channel.setMethodCallHandler(this);
        for (MyMethodCallHandler handler : new MyMethodCallHandler[] {
                new UrlTileOverlaysController(context, channel, amap), new GroundOverlaysController(amap)}) {
            for (String method : handler.getRegisterMethodIdArray()) handlers.put(method, handler);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MyMethodCallHandler handler = handlers.get(call.method);
        if (handler == null) result.notImplemented();
        else handler.doMethodCall(call, result);
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
    }
}
