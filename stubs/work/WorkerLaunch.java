// Stand-in for WorkManager's worker launch block: runs the wrapper and answers whether it needs rescheduling.
package work;

import java.util.concurrent.Callable;

public class WorkerLaunch implements Callable<Boolean> {
    private final WorkerWrapper wrapper;

    public WorkerLaunch(WorkerWrapper wrapper, Object continuation) {
        this.wrapper = wrapper;
    }

    @Override
    public Boolean call() {
        return wrapper.launch();
    }
}
