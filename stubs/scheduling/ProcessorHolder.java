// Stand-in for WorkManager's start-work runnable's owner: the Processor it starts work on.
package scheduling;

import work.Processor;

public class ProcessorHolder {
    public final Processor processor;

    public ProcessorHolder(Processor processor) {
        this.processor = processor;
    }
}
