// Stand-in for WorkManager's Processor: the running work by id, its start tokens and the listeners told when work ends.
package work;

import android.content.Context;
import androidx.work.impl.WorkDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Processor {
    public static final String TAG = "Processor";

    public final Object lock = new Object();
    public final Context context;
    public final Object configuration;
    public final TaskExecutor taskExecutor;
    public final WorkDatabase database;
    public final Map<String, WorkerWrapper> enqueuedWork = new HashMap<>();
    public final Map<String, Set<StartStopToken>> workRuns = new HashMap<>();
    public final Map<String, workspec.WorkSpec> workSpecs = new HashMap<>();
    public final List<ExecutionListener> listeners = new ArrayList<>();

    public Processor(Context context, Object configuration, TaskExecutor taskExecutor, WorkDatabase database) {
        this.context = context;
        this.configuration = configuration;
        this.taskExecutor = taskExecutor;
        this.database = database;
    }

    /**
     * Only enqueued work is looked up here, unlike WorkManager's Processor, which checks its
     * foreground workers first.
     */
    public WorkerWrapper getWorker(String workSpecId) {
        return enqueuedWork.get(workSpecId);
    }

    public WorkerWrapper removeWorker(String workSpecId) {
        workRuns.remove(workSpecId);
        return enqueuedWork.remove(workSpecId);
    }
}
