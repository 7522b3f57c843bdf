// Stand-in for Media3's ProgressHolder (R8-renamed R4.h_2).
package R4;

public final class h_2 {
    public int a;
}
