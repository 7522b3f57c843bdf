// Stand-in for the Kakao Maps SDK's LabelManager: the map's label layers.
package com.kakao.vectormap.label;

import java.util.ArrayList;
import java.util.List;

public class LabelManager {
    public final List<LabelLayer> layers = new ArrayList<>();

    public LabelLayer addLayer(LabelLayerOptions options) {
        LabelLayer layer = new LabelLayer(options);
        layers.add(layer);
        return layer;
    }
}
