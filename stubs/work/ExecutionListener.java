// Stand-in for WorkManager's ExecutionListener: told when a work run ends and whether it needs rescheduling.
package work;

import ids.GenerationalId;

public interface ExecutionListener {
    void onExecuted(GenerationalId id, boolean needsReschedule);
}
