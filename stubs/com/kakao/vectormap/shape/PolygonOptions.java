// Stand-in for the Kakao Maps SDK's PolygonOptions.
package com.kakao.vectormap.shape;

public class PolygonOptions {
    public final MapPoints points;
    public final PolygonStyles styles;

    private PolygonOptions(MapPoints points, PolygonStyles styles) {
        this.points = points;
        this.styles = styles;
    }

    public static PolygonOptions from(MapPoints points, PolygonStyles styles) {
        return new PolygonOptions(points, styles);
    }
}
