// Stand-in for the AMap SDK's Tile: a tile image's size and encoded bytes.
package com.amap.api.maps.model;

public class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
