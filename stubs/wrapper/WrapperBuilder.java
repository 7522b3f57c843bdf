// Stand-in for WorkManager's WorkerWrapper.Builder: what a wrapper is made from.
package wrapper;

import android.content.Context;
import androidx.work.impl.WorkDatabase;
import java.util.List;
import work.Processor;
import work.TaskExecutor;
import workspec.WorkSpec;

public class WrapperBuilder {
    public final Context context;
    public final Object configuration;
    public final TaskExecutor taskExecutor;
    public final Processor processor;
    public final WorkDatabase database;
    public final WorkSpec workSpec;
    public final List<String> tags;

    public WrapperBuilder(Context context, Object configuration, TaskExecutor taskExecutor, Processor processor,
            WorkDatabase database, WorkSpec workSpec, List<String> tags) {
        this.context = context;
        this.configuration = configuration;
        this.taskExecutor = taskExecutor;
        this.processor = processor;
        this.database = database;
        this.workSpec = workSpec;
        this.tags = tags;
    }
}
