// Stand-in for androidx.concurrent's CallbackToFutureAdapter: a future completed through its Completer.
package androidx.concurrent.futures;

public final class CallbackToFutureAdapter {
    private CallbackToFutureAdapter() {}

    public interface Resolver {
        Object attachCompleter(Completer completer) throws Exception;
    }

    public static final class Completer {
        public final C5.y_2 future;

        Completer(C5.y_2 future) {
            this.future = future;
        }

        public boolean set(Object value) {
            return future.complete(value);
        }

        public boolean setException(Throwable error) {
            return future.completeExceptionally(error);
        }
    }

    public static C5.y_2 getFuture(Resolver resolver) {
        C5.y_2 future = new C5.y_2();
        try {
            // Drops the returned object, which the library keeps as a debug tag for toString.
            resolver.attachCompleter(new Completer(future));
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
