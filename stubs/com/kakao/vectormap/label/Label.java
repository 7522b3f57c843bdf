// Stand-in for the Kakao Maps SDK's Label: a clickable icon at a position.
package com.kakao.vectormap.label;

import android.graphics.Point;
import com.kakao.vectormap.LatLng;

public class Label {
    public final String labelId;
    public final LabelStyle style;
    public final boolean clickable;
    public final long rank;
    private final Object tag;
    private LatLng position;

    Label(LabelOptions options) {
        labelId = options.labelId;
        style = options.style;
        clickable = options.clickable;
        rank = options.rank;
        tag = options.tag;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public void moveTo(LatLng position) {
        this.position = position;
    }

    /** Whether the screen point (x, y) falls on the icon drawn with its anchor at anchor. */
    public boolean contains(Point anchor, float x, float y) {
        if (style == null) return false;
        float left = anchor.x - style.anchorX * style.bitmap.getWidth();
        float top = anchor.y - style.anchorY * style.bitmap.getHeight();
        return x >= left && x < left + style.bitmap.getWidth() && y >= top && y < top + style.bitmap.getHeight();
    }
}
