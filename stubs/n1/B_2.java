// Stand-in for CameraX's VideoEncoderConfig builder (R8-renamed n1.B_2).
package n1;

public final class B_2 {
    public Object a, b, c, d, e, f, g, h, i, j;

    public p0.c_2 b() {
        return new p0.c_2(a, b, c, d, e, f, g, h, i, j);
    }
}
