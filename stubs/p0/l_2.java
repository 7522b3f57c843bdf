// Stand-in for Media3's preload pipeline (R8-renamed p0.l_2): records the failures handed to it (s).
package p0;

import java.util.ArrayList;
import java.util.List;

public class l_2 {
    public final List<g_2> failures = new ArrayList<>();

    public void s(g_2 failure) {
        failures.add(failure);
    }
}
