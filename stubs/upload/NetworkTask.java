// Stand-in for the transport runtime's uploader: the fields and the upload its callers use.
package upload;

import android.content.Context;
import guard.ConnectionGate;
import store.ConnectionSource;
import transport.ConnectionRequest;

public class NetworkTask {
    public final Context context;
    public final ConnectionSource source;
    public final ConnectionGate guard;
    public final WorkScheduler scheduler;

    public NetworkTask(Context context, ConnectionSource source, ConnectionGate guard, WorkScheduler scheduler) {
        this.context = context;
        this.source = source;
        this.guard = guard;
        this.scheduler = scheduler;
    }

    /** No backend is reachable from here: the request is scheduled again for a later attempt. */
    public void upload(ConnectionRequest request, int attempt) {
        scheduler.schedule(request, attempt + 1, false);
    }
}
