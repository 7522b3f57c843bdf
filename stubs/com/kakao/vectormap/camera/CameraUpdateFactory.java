// Stand-in for the Kakao Maps SDK's CameraUpdateFactory.
package com.kakao.vectormap.camera;

import com.kakao.vectormap.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCenterPosition(LatLng position, int zoomLevel) {
        return new CameraUpdate(position, zoomLevel);
    }

    public static CameraUpdate zoomTo(int zoomLevel) {
        return new CameraUpdate(null, zoomLevel);
    }
}
