// Stand-in for a Media3 frame-extractor callback holder (R8-renamed V4.q_2): its listener (b).
package V4;

public final class q_2 {
    public final Object b;

    public q_2(Object b) {
        this.b = b;
    }
}
