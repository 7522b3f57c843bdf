// Stand-in for the library render target that BackgroundTask's render kind names: its host's scheduler.
package render;

import pipeline.RenderRequest;
import pipeline.RenderSink;
import pipeline.RenderSpec;

public class RenderTarget {
    public final Host host;

    public RenderTarget(Host host) {
        this.host = host;
    }

    public static class Host {
        public final Scheduler scheduler;

        public Host(Scheduler scheduler) {
            this.scheduler = scheduler;
        }
    }

    public interface Scheduler {
        void schedule(int id, RenderSpec spec, RenderRequest request, RenderSink sink, int generation);
    }
}
