package com.solriza.planitearth;

import android.graphics.Bitmap;

/** A bitmap together with a label. */
public final class BitmapWithLabel {
    /**
     * Holds references only; this class neither copies nor recycles the bitmap.
     */
    public final Bitmap bitmap;
    public final String label;

    public BitmapWithLabel(Bitmap bitmap, String label) {
        this.bitmap = bitmap;
        this.label = label;
    }
}
