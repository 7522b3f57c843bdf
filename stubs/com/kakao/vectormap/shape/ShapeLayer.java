// Stand-in for the Kakao Maps SDK's ShapeLayer: holds its polylines and polygons.
package com.kakao.vectormap.shape;

import java.util.ArrayList;
import java.util.List;

public class ShapeLayer {
    public final ShapeLayerOptions options;
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final List<PolygonOptions> polygons = new ArrayList<>();

    ShapeLayer(ShapeLayerOptions options) {
        this.options = options;
    }

    /**
     * Only records the options, whereas the Kakao SDK returns the drawn Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public void removeAll() {
        polylines.clear();
        polygons.clear();
    }
}
