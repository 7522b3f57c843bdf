// Stand-in for Media3's Crop effect: the kept area in normalised coordinates from -1 to 1.
package androidx.media3.effect;

public final class Crop {
    public final float left;
    public final float right;
    public final float bottom;
    public final float top;

    public Crop(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }
}
