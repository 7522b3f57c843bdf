// Stand-in for CameraX's MediaSpec (R8-renamed i0.p_2): its video spec (a).
package i0;

public final class p_2 {
    public final Object a;

    public p_2(Object a) {
        this.a = a;
    }
}
