// Stand-in for the Kakao Maps SDK's LatLngVertex: a ring of coordinates.
package com.kakao.vectormap.shape;

import com.kakao.vectormap.LatLng;
import java.util.List;

public class LatLngVertex {
    public final List<LatLng> points;

    LatLngVertex(List<LatLng> points) {
        this.points = points;
    }
}
