// Stand-in for WorkManager's Processor callback runnable: tells the listeners that the work ended without reschedule.
package core;

import ids.GenerationalId;
import work.ExecutionListener;
import work.Processor;

public class TaskRunnable implements Runnable {
    private final Processor processor;
    private final GenerationalId id;

    public TaskRunnable(Processor processor, GenerationalId id, int kind) {
        this.processor = processor;
        this.id = id;
    }

    @Override
    public void run() {
        synchronized (processor.lock) {
            for (ExecutionListener listener : processor.listeners) listener.onExecuted(id, false);
        }
    }
}
