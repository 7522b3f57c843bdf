// Stand-in for Play services' TaskCompletionSource (R8-renamed m5.k).
package m5;

import java.util.concurrent.CompletableFuture;

public final class k {
    public final CompletableFuture<Object> a = new CompletableFuture<>();

    public void b(Object result) {
        a.complete(result);
    }

    public void c(Exception error) {
        a.completeExceptionally(error);
    }
}
