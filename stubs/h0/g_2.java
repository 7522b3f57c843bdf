// Stand-in for an R8-renamed library singleton (h0.g_2) that a merged lambda returns for a completed Void future.
package h0;

public final class g_2 {
    public static final g_2 b = new g_2();

    private g_2() {}
}
