// Stand-in for the Kakao Maps SDK's LabelLayer: holds its labels.
package com.kakao.vectormap.label;

import java.util.ArrayList;
import java.util.List;

public class LabelLayer {
    public final LabelLayerOptions options;
    private final List<Label> labels = new ArrayList<>();

    LabelLayer(LabelLayerOptions options) {
        this.options = options;
    }

    public Label addLabel(LabelOptions options) {
        Label label = new Label(options);
        labels.add(label);
        return label;
    }

    public void remove(Label label) {
        labels.remove(label);
    }

    public List<Label> getAllLabels() {
        return new ArrayList<>(labels);
    }
}
