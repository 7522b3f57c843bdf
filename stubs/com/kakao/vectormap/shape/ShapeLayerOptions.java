// Stand-in for the Kakao Maps SDK's ShapeLayerOptions.
package com.kakao.vectormap.shape;

public class ShapeLayerOptions {
    public final String layerId;
    public final int zOrder;
    public final ShapeLayerPass pass;

    private ShapeLayerOptions(String layerId, int zOrder, ShapeLayerPass pass) {
        this.layerId = layerId;
        this.zOrder = zOrder;
        this.pass = pass;
    }

    public static ShapeLayerOptions from(String layerId, int zOrder, ShapeLayerPass pass) {
        return new ShapeLayerOptions(layerId, zOrder, pass);
    }
}
