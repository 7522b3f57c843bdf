// Stand-in for CameraX's VideoEncoderConfig (R8-renamed p0.c_2): its ten values, data space in f.
package p0;

public final class c_2 {
    public final Object a, b, c, d, e, f, g, h, i, j;

    public c_2(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i, Object j) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
    }
}
