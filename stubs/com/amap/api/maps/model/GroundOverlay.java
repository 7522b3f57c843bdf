// Stand-in for the AMap SDK's GroundOverlay: an image over bounds, on the map until removed; nothing is drawn.
package com.amap.api.maps.model;

import java.util.List;

public class GroundOverlay {
    private final List<GroundOverlay> owner;
    private LatLngBounds bounds;
    private float zIndex;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        bounds = options.bounds;
        zIndex = options.zIndex;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setImage(BitmapDescriptor image) {
    }

    public void setPositionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        owner.remove(this);
    }
}
