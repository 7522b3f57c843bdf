// Stand-in for CameraX's Timebase (R8-renamed R.c1_2).
package R;

public final class c1_2 {
    public final String name;

    public c1_2(String name) {
        this.name = name;
    }
}
