// Stand-in for the Kakao Maps SDK's MapPoints: a shape's outline and its holes.
package com.kakao.vectormap.shape;

import com.kakao.vectormap.LatLng;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapPoints {
    private final LatLngVertex points;
    public final List<LatLngVertex> holes = new ArrayList<>();

    private MapPoints(LatLngVertex points) {
        this.points = points;
    }

    public static MapPoints fromLatLng(List<LatLng> points) {
        return new MapPoints(new LatLngVertex(new ArrayList<>(points)));
    }

    public LatLngVertex getPoints() {
        return points;
    }

    public void setHolePoints(LatLngVertex... holes) {
        this.holes.clear();
        this.holes.addAll(Arrays.asList(holes));
    }
}
