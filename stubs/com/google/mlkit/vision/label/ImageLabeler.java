// Stand-in for ML Kit's ImageLabeler: no on-device model ships here, so it labels through the
// model installed in ImageLabeling.model (none by default, giving no labels), keeping labels at
// or above the options' confidence threshold.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class ImageLabeler implements Closeable {
    private final float confidenceThreshold;
    private boolean closed;

    ImageLabeler(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public Task<List<ImageLabel>> process(InputImage image) {
        if (closed) return new Task<>(null, new IllegalStateException("ImageLabeler is closed"));
        List<ImageLabel> labels = new ArrayList<>();
        ImageLabeling.Model model = ImageLabeling.model;
        if (model != null) {
            for (ImageLabel label : model.label(image.getBitmapInternal())) {
                if (label.getConfidence() >= confidenceThreshold) labels.add(label);
            }
        }
        return new Task<>(labels, null);
    }

    @Override
    public void close() {
        closed = true;
    }
}
