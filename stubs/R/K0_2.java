// Stand-in for CameraX's surface observers holder (R8-renamed R.K0_2): the observer lists (b.c and e).
package R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class K0_2 {
    public final Observers b = new Observers();
    public final Set<Object> e = new LinkedHashSet<>();

    public static final class Observers {
        public final Object c = new ArrayList<Object>();
    }
}
