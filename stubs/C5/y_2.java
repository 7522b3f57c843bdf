// Stand-in for Guava's ListenableFuture (R8-renamed C5.y_2), on a CompletableFuture.
package C5;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class y_2 extends CompletableFuture<Object> {
    public void addListener(Runnable listener, Executor executor) {
        whenComplete((value, error) -> executor.execute(listener));
    }
}
