// Stand-in for the transport runtime's context of one upload (backend name and priority).
package transport;

public final class ConnectionRequest {
    public final String backendName;
    public final int priority;

    public ConnectionRequest(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }
}
