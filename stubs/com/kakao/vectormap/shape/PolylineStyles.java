// Stand-in for the Kakao Maps SDK's PolylineStyles.
package com.kakao.vectormap.shape;

public class PolylineStyles {
    public final float width;
    public final int color;

    private PolylineStyles(float width, int color) {
        this.width = width;
        this.color = color;
    }

    public static PolylineStyles from(float width, int color) {
        return new PolylineStyles(width, color);
    }
}
