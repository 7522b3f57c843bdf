// Stand-in for the Kakao Maps SDK's ShapeManager: the map's shape layers.
package com.kakao.vectormap.shape;

import java.util.ArrayList;
import java.util.List;

public class ShapeManager {
    public final List<ShapeLayer> layers = new ArrayList<>();

    public ShapeLayer addLayer(ShapeLayerOptions options) {
        ShapeLayer layer = new ShapeLayer(options);
        layers.add(layer);
        return layer;
    }
}
