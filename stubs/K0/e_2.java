// Stand-in for CameraX's Preconditions (R8-renamed K0.e_2): checkState (g).
package K0;

public final class e_2 {
    private e_2() {}

    public static void g(String message, boolean condition) {
        if (!condition) throw new IllegalStateException(message);
    }
}
