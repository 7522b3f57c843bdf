// Stand-in for Media3's Transformer composition player input (R8-renamed j2.d0_2).
package j2;

public final class d0_2 {
    public final Object a, b, c, e;
    public final int d;

    public d0_2(Object a, Object b, Object c, int d, Object e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
