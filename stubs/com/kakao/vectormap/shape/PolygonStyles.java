// Stand-in for the Kakao Maps SDK's PolygonStyles.
package com.kakao.vectormap.shape;

public class PolygonStyles {
    public final int fillColor;
    public final float strokeWidth;
    public final int strokeColor;

    private PolygonStyles(int fillColor, float strokeWidth, int strokeColor) {
        this.fillColor = fillColor;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    public static PolygonStyles from(int fillColor, float strokeWidth, int strokeColor) {
        return new PolygonStyles(fillColor, strokeWidth, strokeColor);
    }
}
