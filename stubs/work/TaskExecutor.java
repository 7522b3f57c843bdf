// Stand-in for WorkManager's TaskExecutor: the executor for callbacks and the dispatcher workers run on.
package work;

import java.util.concurrent.Executor;
import kotlinx.coroutines.CoroutineDispatcher;

public class TaskExecutor {
    public final Executor callbackExecutor;
    public final CoroutineDispatcher coroutineDispatcher;

    public TaskExecutor(Executor callbackExecutor, CoroutineDispatcher coroutineDispatcher) {
        this.callbackExecutor = callbackExecutor;
        this.coroutineDispatcher = coroutineDispatcher;
    }
}
