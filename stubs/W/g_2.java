// Stand-in for CameraX's Futures helpers (R8-renamed W.g_2): addCallback (a) and nonCancellationPropagating (e).
package W;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

public final class g_2 {
    private g_2() {}

    /**
     * CameraX's Futures.addCallback takes a FutureCallback, but this stub needs the callback to be
     * a BiConsumer.
     */
    @SuppressWarnings("unchecked")
    public static void a(Object future, Object callback, Executor executor) {
        ((CompletableFuture<Object>) future).whenCompleteAsync((BiConsumer<Object, Throwable>) callback, executor);
    }

    @SuppressWarnings("unchecked")
    public static C5.y_2 e(Object future) {
        C5.y_2 result = new C5.y_2();
        ((CompletableFuture<Object>) future).whenComplete((value, error) -> {
            if (error != null) result.completeExceptionally(error);
            else result.complete(value);
        });
        return result;
    }
}
