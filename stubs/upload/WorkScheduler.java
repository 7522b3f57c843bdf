// Stand-in for the transport runtime's work scheduler, as the uploader calls it.
package upload;

import transport.ConnectionRequest;

public interface WorkScheduler {
    void schedule(ConnectionRequest request, int attempt, boolean force);
}
