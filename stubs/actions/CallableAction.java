// Stand-in for a merged lambda of the transport runtime's uploader: kind 23 runs the store's clean-up.
package actions;

import java.util.concurrent.Callable;
import store.ConnectionSource;

public final class CallableAction implements Callable<Object> {
    public final ConnectionSource source;
    public final int kind;

    public CallableAction(ConnectionSource source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Object call() {
        return source.cleanUp();
    }
}
