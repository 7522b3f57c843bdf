// Stand-in for the Kakao Maps SDK's CameraPosition.
package com.kakao.vectormap.camera;

import com.kakao.vectormap.LatLng;

public class CameraPosition {
    private final LatLng position;
    private final int zoomLevel;
    private final double height;

    public CameraPosition(LatLng position, int zoomLevel, double height) {
        this.position = position;
        this.zoomLevel = zoomLevel;
        this.height = height;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public double getHeight() {
        return height;
    }
}
