/*
 * Keeps AMap ground overlays in step with requests from the Dart side, storing each native overlay
 * under its Dart id. doMethodCall sends "groundOverlay#set" to set and "groundOverlay#remove" to
 * remove. set decodes the image bytes and builds bounds from the four edge values, then either
 * updates the overlay already stored for that id or adds a new one. Any throwable is logged and
 * sent back to Dart as an error; every other path replies with a null success, even when nothing
 * changed.
 */
package com.amap.flutter.map.overlays.ground;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.flutter.map.MyMethodCallHandler;
import com.amap.flutter.map.utils.Const;
import com.amap.flutter.map.utils.LogUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class GroundOverlaysController implements MyMethodCallHandler {

    private static final String CLASS_NAME = "GroundOverlaysController";
    /**
     * Holds only overlays that addGroundOverlay actually returned; remove takes the entry out
     * before removing the native overlay.
     */
    private final Map<String, GroundOverlay> overlaysByDartId = new HashMap<>();
    private final AMap amap;

    public GroundOverlaysController(AMap amap) {
        this.amap = amap;
    }

    private void remove(String id) {
        if (id == null) {
            return;
        }
        final GroundOverlay overlay = overlaysByDartId.remove(id);
        if (overlay != null) {
            overlay.remove();
        }
    }

    private void set(MethodCall call) {
        final String id = call.argument("id");
        final byte[] image = call.argument("image");
        final Double south = call.argument("south");
        final Double west = call.argument("west");
        final Double north = call.argument("north");
        final Double east = call.argument("east");
        final Double zIndexDouble = call.argument("zIndex");
        // A missing id, image or any of the four bounds ends the call silently; only zIndex is
        // optional and defaults to 0.
        if (id == null || image == null
                || south == null || west == null || north == null || east == null) {
            return;
        }
        // Bytes that cannot be decoded give a null bitmap, which also ends the call with nothing
        // changed.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return;
        }
        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        // LatLngBounds takes the southwest corner first and the northeast corner second.
        final LatLngBounds bounds = new LatLngBounds(
                new LatLng(south, west), new LatLng(north, east));
        final float zIndex = zIndexDouble == null ? 0f : zIndexDouble.floatValue();
        final GroundOverlay existing = overlaysByDartId.get(id);
        // An existing overlay is changed in place, so the stored object and its id mapping stay
        // valid.
        if (existing != null) {
            existing.setImage(bitmapDescriptor);
            existing.setPositionFromBounds(bounds);
            existing.setZIndex(zIndex);
            return;
        }
        final GroundOverlay overlay = amap.addGroundOverlay(new GroundOverlayOptions()
                .anchor(0.5f, 0.5f)
                .positionFromBounds(bounds)
                .image(bitmapDescriptor)
                .zIndex(zIndex));
        if (overlay != null) {
            overlaysByDartId.put(id, overlay);
        }
    }

    @Override
    public void doMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if ("groundOverlay#set".equals(call.method)) {
                set(call);
            } else if ("groundOverlay#remove".equals(call.method)) {
                remove(call.<String>argument("id"));
            }
            // Unknown method names also reach here and get a null success.
            result.success(null);
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "doMethodCall " + call.method, e);
            result.error("groundOverlay", e.getMessage(), null);
        }
    }

    @Override
    public String[] getRegisterMethodIdArray() {
        return Const.METHOD_ID_LIST_FOR_GROUND_OVERLAY;
    }

}
