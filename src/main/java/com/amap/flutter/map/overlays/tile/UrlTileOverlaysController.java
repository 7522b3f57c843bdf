/*
 * Keeps a map's tile overlays in step with the Flutter side. A "tileOverlays#update" call carries
 * lists to add, change and remove, applied in that order before the call is answered with success.
 * Each overlay description becomes either a provider that asks Dart for tiles over the method
 * channel or one built from a URL template. The resulting AMap overlay is wrapped in a
 * UrlTileOverlayController and kept under its Dart id. A change removes the overlay with the same
 * id, then adds the new description.
 */
package com.amap.flutter.map.overlays.tile;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.TileProvider;
import com.amap.flutter.map.MyMethodCallHandler;
import com.amap.flutter.map.utils.Const;
import com.amap.flutter.map.utils.ConvertUtil;
import com.amap.flutter.map.utils.LogUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlTileOverlaysController implements MyMethodCallHandler {
    private static final String CLASS_NAME = "UrlTileOverlaysController";
    private final AMap amap;
    private final Context context;
    private final MethodChannel methodChannel;

    /**
     * Maps the id string sent by Dart to the controller of the overlay built for it; add fills it
     * and removeById takes entries out.
     */
    private final Map<String, UrlTileOverlayController> controllerMapByDartId = new HashMap();

    public UrlTileOverlaysController(Context context, MethodChannel methodChannel, AMap aMap) {
        this.context = context.getApplicationContext();
        this.methodChannel = methodChannel;
        this.amap = aMap;
    }

    private void add(Object obj) {
        TileProvider tileProvider;
        if (this.amap != null && obj != null) {
            Map map = ConvertUtil.toMap(obj);
            String id = (String) map.get("id");
            if (!TextUtils.isEmpty(id)) {
                // dartFetch is true only when the key is present and converts to true; without it,
                // a non-empty urlTemplate is required, or nothing is added.
                boolean dartFetch = true;
                if (map.get("dartFetch") == null || !ConvertUtil.toBoolean(map.get("dartFetch"))) {
                    dartFetch = false;
                }
                String urlTemplate = (String) map.get("urlTemplate");
                if (dartFetch || !TextUtils.isEmpty(urlTemplate)) {
                    List list = (List) map.get("subdomains");
                    int overZoomMissing = 0;
                    // Missing values default to minZoom 0, maxZoom 22, zIndex 0 and opacity 1;
                    // opacity is clamped to 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.
                    int minZoom = map.get("minZoom") == null ? 0 : ConvertUtil.toInt(map.get("minZoom"));
                    int maxZoom = map.get("maxZoom") == null ? 22 : ConvertUtil.toInt(map.get("maxZoom"));
                    float zIndex = map.get("zIndex") == null ? 0.0f : ConvertUtil.toFloat(map.get("zIndex"));
                    float opacity = map.get("opacity") == null ? 1.0f : Math.max(0.0f, Math.min(1.0f, ConvertUtil.toFloat(map.get("opacity"))));
                    if (map.get("overZoomMissing") != null && ConvertUtil.toBoolean(map.get("overZoomMissing"))) {
                        overZoomMissing = 1;
                    }
                    // An explicit visible false adds nothing; when reached from replaceByList, the
                    // old overlay with this id is already gone, so it simply disappears.
                    if (map.get("visible") != null && !ConvertUtil.toBoolean(map.get("visible"))) {
                        return;
                    }
                    if (dartFetch) {
                        tileProvider = new DartCallbackTileProvider(this.methodChannel, id, minZoom, maxZoom, opacity);
                    } else {
                        tileProvider = new UrlTemplateTileProvider(urlTemplate, list, minZoom, maxZoom, opacity, overZoomMissing != 0);
                    }
                    TileOverlayOptions options = new TileOverlayOptions().tileProvider(tileProvider).zIndex(zIndex);
                    // Below full opacity the overlay gets its own disk cache under
                    // cacheDir/amap_tiles, named by id and rounded percent: id "sat" at opacity
                    // 0.456 gives "sat_a46".
                    if (opacity < 1.0f) {
                        options.diskCacheDir(new File(new File(this.context.getCacheDir(), "amap_tiles"), new StringBuilder(id).append("_a").append(Math.round(opacity * 100.0f)).toString()).getAbsolutePath());
                    }
                    this.controllerMapByDartId.put(id, new UrlTileOverlayController(this.amap.addTileOverlay(options)));
                }
            }
        }
    }

    private void removeById(String id) {
        UrlTileOverlayController controller = this.controllerMapByDartId.remove(id);
        if (controller != null) {
            controller.remove();
        }
    }

    private void removeByIdList(List<Object> list) {
        if (list != null) {
            for (Object obj : list) {
                if (obj instanceof String) {
                    removeById((String) obj);
                }
            }
        }
    }

    private void replaceByList(List<Object> list) {
        if (list != null) {
            for (Object obj : list) {
                // The id is read before add runs, so the existing overlay with that id is removed
                // first; entries without a string id are added without any removal.
                Object keyValueFromMapObject = ConvertUtil.getKeyValueFromMapObject(obj, "id");
                if (keyValueFromMapObject instanceof String) {
                    removeById((String) keyValueFromMapObject);
                }
                add(obj);
            }
        }
    }

    public void addByList(List<Object> list) {
        if (list != null) {
            for (Object obj : list) {
                add(obj);
            }
        }
    }

    @Override // com.amap.flutter.map.MyMethodCallHandler
    public void doMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Only "tileOverlays#update" is acted on; other method names are logged and otherwise
        // ignored.
        String method = methodCall.method;
        LogUtil.i(CLASS_NAME, "doMethodCall===>" + method);
        if ("tileOverlays#update".equals(method)) {
            invokeTileOverlayOptions(methodCall, result);
        }
    }

    @Override // com.amap.flutter.map.MyMethodCallHandler
    public String[] getRegisterMethodIdArray() {
        return Const.METHOD_ID_LIST_FOR_TILE_OVERLAY;
    }

    public void invokeTileOverlayOptions(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall == null) {
            return;
        }
        // Adds run before changes and removals, so an id listed both to add and to remove ends up
        // removed.
        addByList((List) methodCall.argument("tileOverlaysToAdd"));
        replaceByList((List) methodCall.argument("tileOverlaysToChange"));
        removeByIdList((List) methodCall.argument("tileOverlayIdsToRemove"));
        result.success(null);
    }
}
