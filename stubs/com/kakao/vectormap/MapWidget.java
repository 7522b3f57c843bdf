// Stand-in for the Kakao Maps SDK's map widgets (logo, scale bar): placement and visibility only.
package com.kakao.vectormap;

public class MapWidget {
    public int alignment;
    public float x;
    public float y;
    public boolean visible = true;

    public void setPosition(int alignment, float x, float y) {
        this.alignment = alignment;
        this.x = x;
        this.y = y;
    }

    public void hide() {
        visible = false;
    }
}
