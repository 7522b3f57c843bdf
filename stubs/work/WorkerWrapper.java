// Stand-in for WorkManager's WorkerWrapper: one run of a WorkSpec; no worker class runs here, so a run asks no reschedule.
package work;

import workspec.WorkSpec;
import wrapper.WrapperBuilder;

public class WorkerWrapper {
    public final WorkSpec workSpec;
    public final TaskExecutor taskExecutor;

    public WorkerWrapper(WrapperBuilder builder) {
        this.workSpec = builder.workSpec;
        this.taskExecutor = builder.taskExecutor;
    }

    public boolean launch() {
        return false;
    }
}
