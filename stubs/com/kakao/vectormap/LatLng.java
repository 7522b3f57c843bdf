// Stand-in for the Kakao Maps SDK's LatLng: a coordinate in degrees.
package com.kakao.vectormap;

public class LatLng {
    public final double latitude;
    public final double longitude;

    private LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static LatLng from(double latitude, double longitude) {
        return new LatLng(latitude, longitude);
    }
}
