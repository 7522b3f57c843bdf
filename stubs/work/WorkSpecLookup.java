// Stand-in for WorkManager's WorkSpec lookup run in a transaction: the stored WorkSpec of an id, its tags added to the list.
package work;

import java.util.List;
import java.util.concurrent.Callable;
import workspec.WorkSpec;

public class WorkSpecLookup implements Callable<WorkSpec> {
    private final Processor processor;
    private final List<String> tags;
    private final String workSpecId;

    public WorkSpecLookup(Processor processor, List<String> tags, String workSpecId, int kind) {
        this.processor = processor;
        this.tags = tags;
        this.workSpecId = workSpecId;
    }

    @Override
    public WorkSpec call() {
        WorkSpec spec = processor.workSpecs.get(workSpecId);
        if (spec != null) tags.addAll(spec.tags);
        return spec;
    }
}
