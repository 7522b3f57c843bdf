// Stand-in for the transport runtime's event store: only the clean-up that its callers run.
package store;

public interface ConnectionSource {
    int cleanUp();
}
