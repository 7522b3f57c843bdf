// Stand-in for the Kakao Maps SDK's CameraUpdate: a new centre (or none) and zoom level.
package com.kakao.vectormap.camera;

import com.kakao.vectormap.LatLng;

public class CameraUpdate {
    public final LatLng position;
    public final int zoomLevel;

    CameraUpdate(LatLng position, int zoomLevel) {
        this.position = position;
        this.zoomLevel = zoomLevel;
    }
}
