// Stand-in for the Kakao Maps SDK's KakaoMapReadyCallback: gives the first camera and takes the ready map.
package com.kakao.vectormap;

public abstract class KakaoMapReadyCallback {
    public abstract void onMapReady(KakaoMap map);

    public LatLng getPosition() {
        return LatLng.from(37.402056, 127.108212);
    }

    public int getZoomLevel() {
        return 15;
    }
}
