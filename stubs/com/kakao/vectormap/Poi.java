// Stand-in for the Kakao Maps SDK's Poi: what a map click hit.
package com.kakao.vectormap;

public class Poi {
    private final boolean poi;
    private final String name;

    public Poi(boolean poi, String name) {
        this.poi = poi;
        this.name = name;
    }

    public boolean isPoi() {
        return poi;
    }

    public String getName() {
        return name;
    }
}
