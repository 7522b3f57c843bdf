// Stand-in for the AMap Flutter map plugin's Const: the method ids each overlay controller answers.
package com.amap.flutter.map.utils;

public final class Const {
    public static final String[] METHOD_ID_LIST_FOR_TILE_OVERLAY = {"tileOverlays#update"};
    public static final String[] METHOD_ID_LIST_FOR_GROUND_OVERLAY = {"groundOverlay#set", "groundOverlay#remove"};

    private Const() {
    }
}
