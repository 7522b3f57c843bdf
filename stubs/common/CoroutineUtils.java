// Stand-in for WorkManager's launchFuture: runs the block on the context's dispatcher and completes the future with its result.
package common;

import futures.FutureHandle;
import java.util.concurrent.Callable;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

public final class CoroutineUtils {
    private CoroutineUtils() {}

    public static FutureHandle launchFuture(CoroutineContext context, Callable<?> block) {
        FutureHandle handle = new FutureHandle();
        Runnable run = () -> {
            try {
                handle.delegate.complete(block.call());
            } catch (Throwable e) {
                handle.delegate.completeExceptionally(e);
            }
        };
        CoroutineDispatcher dispatcher = (CoroutineDispatcher) context.get(CoroutineDispatcher.Key);
        if (dispatcher != null) dispatcher.dispatch(context, run);
        else run.run();
        return handle;
    }
}
