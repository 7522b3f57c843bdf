// Stand-in for the Kakao Maps SDK's PolylineOptions.
package com.kakao.vectormap.shape;

public class PolylineOptions {
    public final MapPoints points;
    public final PolylineStyles styles;

    private PolylineOptions(MapPoints points, PolylineStyles styles) {
        this.points = points;
        this.styles = styles;
    }

    public static PolylineOptions from(MapPoints points, PolylineStyles styles) {
        return new PolylineOptions(points, styles);
    }
}
