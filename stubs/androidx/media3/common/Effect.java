// Stand-in for Media3's Effect: the type of a video effect.
package androidx.media3.common;

public interface Effect {
}
