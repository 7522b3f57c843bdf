// Stand-in for the AMap SDK's GroundOverlayOptions.
package com.amap.api.maps.model;

public class GroundOverlayOptions {
    LatLngBounds bounds;
    float zIndex;

    /**
     * Anchor, and image below, are dropped; AMap keeps both.
     */
    public GroundOverlayOptions anchor(float u, float v) {
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
