// Stand-in for androidx.fragment's (R8-renamed) shared-element transition info: pop direction (o) and shared views by name (n).
package androidx.fragment.app;

import java.util.Map;

public class n_2 {
    public final boolean o;
    public final Map<String, Object> n;

    public n_2(boolean o, Map<String, Object> n) {
        this.o = o;
        this.n = n;
    }
}
