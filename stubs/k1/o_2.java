// Stand-in for Media3's frame-extraction status (R8-renamed k1.o_2).
package k1;

public final class o_2 {
    public final long positionMs;

    public o_2(long positionMs) {
        this.positionMs = positionMs;
    }
}
