// Stand-in for Media3's Crop effect: the kept area in normalised coordinates from -1 to 1; no export applies it.
package androidx.media3.effect;

public final class Crop {
    public Crop(float left, float right, float bottom, float top) {
    }
}
