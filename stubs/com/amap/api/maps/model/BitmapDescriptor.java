// Stand-in for the AMap SDK's BitmapDescriptor: an image for the map; nothing is drawn.
package com.amap.api.maps.model;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
