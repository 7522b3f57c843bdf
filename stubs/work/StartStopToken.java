// Stand-in for WorkManager's StartStopToken: one start of a work id.
package work;

import ids.GenerationalId;

public class StartStopToken {
    public final GenerationalId id;

    public StartStopToken(GenerationalId id) {
        this.id = id;
    }
}
