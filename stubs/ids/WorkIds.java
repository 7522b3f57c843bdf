// Stand-in for WorkManager's generationalId(WorkSpec).
package ids;

import workspec.WorkSpec;

public final class WorkIds {
    private WorkIds() {}

    public static GenerationalId generationalId(WorkSpec spec) {
        return new GenerationalId(spec.id, spec.generation);
    }
}
