// Stand-in for androidx.fragment's (R8-renamed) special-effects operation: the fragment (c) it moves.
package androidx.fragment.app;

public class y0_2 {
    public final Object c;

    public y0_2(Object c) {
        this.c = c;
    }
}
