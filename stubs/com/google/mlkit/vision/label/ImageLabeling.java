// Stand-in for ML Kit's ImageLabeling: hands out labelers; the labelling model is whatever is
// installed in model (nothing by default).
package com.google.mlkit.vision.label;

import android.graphics.Bitmap;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import java.util.List;

public class ImageLabeling {
    public interface Model {
        List<ImageLabel> label(Bitmap bitmap);
    }

    public static volatile Model model;

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return new ImageLabeler(options.getConfidenceThreshold());
    }
}
