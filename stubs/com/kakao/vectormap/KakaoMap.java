// Stand-in for the Kakao Maps SDK's KakaoMap: a camera (centre and integer zoom level) over a Web
// Mercator plane of 256-pixel tiles, its projection to the view's pixels, label and shape layers,
// map type and overlays, and the listeners. No map data: places (POIs) are only those put in pois.
package com.kakao.vectormap;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import com.kakao.vectormap.camera.CameraAnimation;
import com.kakao.vectormap.camera.CameraPosition;
import com.kakao.vectormap.camera.CameraUpdate;
import com.kakao.vectormap.label.Label;
import com.kakao.vectormap.label.LabelLayer;
import com.kakao.vectormap.label.LabelManager;
import com.kakao.vectormap.shape.ShapeManager;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class KakaoMap {
    public interface OnCameraPositionListener {
        void onCameraPosition(CameraPosition position);
    }

    public interface OnCameraMoveStartListener {
        void onCameraMoveStart(KakaoMap map, GestureType type);
    }

    public interface OnCameraMoveEndListener {
        void onCameraMoveEnd(KakaoMap map, CameraPosition position, GestureType type);
    }

    public interface OnMapClickListener {
        void onMapClicked(KakaoMap map, LatLng position, PointF screenPoint, Poi poi);
    }

    public interface OnTerrainLongClickListener {
        void onTerrainLongClicked(KakaoMap map, LatLng position, PointF screenPoint);
    }

    public interface OnLabelClickListener {
        boolean onLabelClicked(KakaoMap map, LabelLayer layer, Label label);
    }

    /** Camera height at zoom level 0; each level halves it. */
    public static final double HEIGHT_AT_ZOOM_0 = 1.0e8;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng center;
    private int zoomLevel;
    public MapType mapType = MapType.NORMAL;
    public final EnumSet<MapOverlay> overlays = EnumSet.noneOf(MapOverlay.class);
    public final EnumSet<GestureType> disabledGestures = EnumSet.noneOf(GestureType.class);
    public boolean poiClickable;
    public final Map<LatLng, String> pois = new LinkedHashMap<>();
    private final MapWidget logo = new MapWidget();
    private final MapWidget scaleBar = new MapWidget();
    private final LabelManager labelManager = new LabelManager();
    private final ShapeManager shapeManager = new ShapeManager();
    private OnCameraMoveStartListener moveStartListener;
    private OnCameraMoveEndListener moveEndListener;
    private OnMapClickListener mapClickListener;
    private OnTerrainLongClickListener longClickListener;
    private OnLabelClickListener labelClickListener;

    KakaoMap(MapView view, LatLng center, int zoomLevel) {
        this.view = view;
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    /**
     * The position has no tilt or rotation, because this camera has neither, so the projection
     * below is always a flat, north-up view.
     */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(center, zoomLevel, HEIGHT_AT_ZOOM_0 / Math.pow(2, zoomLevel));
    }

    public void getCameraPosition(OnCameraPositionListener listener) {
        handler.post(() -> listener.onCameraPosition(getCameraPosition()));
    }

    public void moveCamera(CameraUpdate update) {
        if (moveStartListener != null) moveStartListener.onCameraMoveStart(this, GestureType.Unknown);
        apply(update);
        if (moveEndListener != null) moveEndListener.onCameraMoveEnd(this, getCameraPosition(), GestureType.Unknown);
    }

    /**
     * Unlike the SDK, no frames are animated: the camera jumps to its target once the animation's
     * duration has passed, and only then does the end listener run.
     */
    public void moveCamera(CameraUpdate update, CameraAnimation animation) {
        if (moveStartListener != null) moveStartListener.onCameraMoveStart(this, GestureType.Unknown);
        handler.postDelayed(() -> {
            apply(update);
            if (moveEndListener != null) moveEndListener.onCameraMoveEnd(this, getCameraPosition(), GestureType.Unknown);
        }, animation.duration);
    }

    private void apply(CameraUpdate update) {
        if (update.position != null) center = update.position;
        zoomLevel = update.zoomLevel;
    }

    private double worldSize() {
        return 256.0 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoomLevel);
    }

    private double[] toWorld(LatLng position) {
        double size = worldSize();
        double sin = Math.sin(Math.toRadians(position.latitude));
        return new double[] {
            (position.longitude + 180.0) / 360.0 * size,
            (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size,
        };
    }

    public LatLng fromScreenPoint(int x, int y) {
        double size = worldSize();
        double[] c = toWorld(center);
        double wx = c[0] + x - view.getWidth() / 2.0;
        double wy = c[1] + y - view.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return LatLng.from(lat, wx / size * 360.0 - 180.0);
    }

    public Point toScreenPoint(LatLng position) {
        double[] c = toWorld(center);
        double[] p = toWorld(position);
        return new Point((int) Math.round(p[0] - c[0] + view.getWidth() / 2.0),
                (int) Math.round(p[1] - c[1] + view.getHeight() / 2.0));
    }

    void tap(float x, float y) {
        LatLng position = fromScreenPoint(Math.round(x), Math.round(y));
        Label hit = null;
        LabelLayer hitLayer = null;
        for (LabelLayer layer : labelManager.layers) {
            for (Label label : layer.getAllLabels()) {
                if (label.clickable && label.contains(toScreenPoint(label.getPosition()), x, y)
                        && (hit == null || label.rank >= hit.rank)) {
                    hit = label;
                    hitLayer = layer;
                }
            }
        }
        if (hit != null && labelClickListener != null && labelClickListener.onLabelClicked(this, hitLayer, hit)) return;
        Poi poi = new Poi(false, "");
        if (poiClickable) {
            for (Map.Entry<LatLng, String> entry : pois.entrySet()) {
                Point p = toScreenPoint(entry.getKey());
                if (Math.hypot(p.x - x, p.y - y) <= 24 * view.getResources().getDisplayMetrics().density) {
                    poi = new Poi(true, entry.getValue());
                }
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClicked(this, position, new PointF(x, y), poi);
    }

    void longPress(float x, float y) {
        if (longClickListener != null) {
            longClickListener.onTerrainLongClicked(this, fromScreenPoint(Math.round(x), Math.round(y)), new PointF(x, y));
        }
    }

    public LabelManager getLabelManager() {
        return labelManager;
    }

    public ShapeManager getShapeManager() {
        return shapeManager;
    }

    public MapWidget getLogo() {
        return logo;
    }

    public MapWidget getScaleBar() {
        return scaleBar;
    }

    public void changeMapType(MapType mapType) {
        this.mapType = mapType;
    }

    public void showOverlay(MapOverlay overlay) {
        overlays.add(overlay);
    }

    public void hideOverlay(MapOverlay overlay) {
        overlays.remove(overlay);
    }

    public void setGestureEnable(GestureType type, boolean enable) {
        if (enable) disabledGestures.remove(type); else disabledGestures.add(type);
    }

    public void setPoiClickable(boolean clickable) {
        poiClickable = clickable;
    }

    public void setOnCameraMoveStartListener(OnCameraMoveStartListener listener) {
        moveStartListener = listener;
    }

    public void setOnCameraMoveEndListener(OnCameraMoveEndListener listener) {
        moveEndListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnTerrainLongClickListener(OnTerrainLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        labelClickListener = listener;
    }
}
