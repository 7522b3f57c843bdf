// Stand-in for the Kakao Maps SDK's LabelStyle: an icon bitmap and its anchor.
package com.kakao.vectormap.label;

import android.graphics.Bitmap;

public class LabelStyle {
    public final Bitmap bitmap;
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;

    private LabelStyle(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static LabelStyle from(Bitmap bitmap) {
        return new LabelStyle(bitmap);
    }

    public LabelStyle setApplyDpScale(boolean applyDpScale) {
        return this;
    }

    public LabelStyle setAnchorPoint(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }
}
