// Stand-in for Media3's Composition: what an export was made from.
package androidx.media3.transformer;

public final class Composition {
}
