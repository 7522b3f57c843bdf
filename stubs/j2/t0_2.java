// Stand-in for Media3's Transformer export callback (R8-renamed j2.t0_2): its export (e.b = the Transformer) and frame notes (d).
package j2;

public final class t0_2 {
    public final Export e;
    public final Frames d = new Frames();

    public t0_2(p0_2 transformer) {
        this.e = new Export(transformer);
    }

    public static final class Export {
        public final Object b;

        Export(Object b) {
            this.b = b;
        }
    }

    public static final class Frames {
        public Object c;
        public Object d;
    }
}
