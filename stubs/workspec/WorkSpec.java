// Stand-in for WorkManager's WorkSpec: the stored id, generation and tags of a work.
package workspec;

import java.util.List;

public class WorkSpec {
    public final String id;
    public final int generation;
    public final List<String> tags;

    public WorkSpec(String id, int generation, List<String> tags) {
        this.id = id;
        this.generation = generation;
        this.tags = tags;
    }
}
