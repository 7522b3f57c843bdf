// Stand-in for WorkManager's CancelWorkRunnable helpers (R8-renamed d3.f_2): cancels one work id.
package d3;

import V2.t_2;

public final class f_2 {
    private f_2() {}

    public static void a(t_2 workManager, String workSpecId) {
        synchronized (workManager.cancelled) {
            workManager.cancelled.add(workSpecId);
        }
    }
}
