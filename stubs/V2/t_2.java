// Stand-in for WorkManager's WorkManagerImpl (R8-renamed V2.t_2): the work ids cancelled through it.
package V2;

import java.util.ArrayList;
import java.util.List;

public class t_2 {
    public final List<String> cancelled = new ArrayList<>();
}
