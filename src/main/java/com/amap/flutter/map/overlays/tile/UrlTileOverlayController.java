/*
 * Holds one AMap TileOverlay and removes it from the map when remove is called.
 */
package com.amap.flutter.map.overlays.tile;

import com.amap.api.maps.model.TileOverlay;

class UrlTileOverlayController {
    private final TileOverlay tileOverlay;

    public UrlTileOverlayController(TileOverlay tileOverlay) {
        this.tileOverlay = tileOverlay;
    }

    public void remove() {
        tileOverlay.remove();
    }
}
