// Stand-in for the transport runtime's lambda that reschedules an upload while no network is up.
package tasks;

import java.util.concurrent.Callable;
import transport.ConnectionRequest;
import upload.NetworkTask;

public final class ConnectTask implements Callable<Object> {
    public final NetworkTask task;
    public final ConnectionRequest request;
    public final int attempt;

    public ConnectTask(NetworkTask task, ConnectionRequest request, int attempt) {
        this.task = task;
        this.request = request;
        this.attempt = attempt;
    }

    @Override
    public Object call() {
        task.scheduler.schedule(request, attempt + 1, false);
        return null;
    }
}
