// Stand-in for CameraX's SequentialExecutor (R8-renamed V.j_2): runs tasks one at a time in order on its delegate.
package V;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class j_2 implements Executor {
    private final Executor delegate;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean running;

    public j_2(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (queue) {
            queue.add(task);
            if (running) return;
            running = true;
        }
        delegate.execute(this::drain);
    }

    private void drain() {
        while (true) {
            Runnable next;
            synchronized (queue) {
                next = queue.poll();
                if (next == null) {
                    running = false;
                    return;
                }
            }
            // A task that throws here stops the drain and leaves later tasks queued, whereas
            // CameraX's SequentialExecutor logs the exception and runs on.
            next.run();
        }
    }
}
