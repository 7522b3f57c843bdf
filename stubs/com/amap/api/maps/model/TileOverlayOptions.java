// Stand-in for the AMap SDK's TileOverlayOptions.
package com.amap.api.maps.model;

public class TileOverlayOptions {
    private TileProvider tileProvider;
    private float zIndex;
    private String diskCacheDir;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileOverlayOptions diskCacheDir(String diskCacheDir) {
        this.diskCacheDir = diskCacheDir;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public String getDiskCacheDir() {
        return diskCacheDir;
    }
}
