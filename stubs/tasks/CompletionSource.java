// Stand-in for a task completion source: a future completed by its owner.
package tasks;

import java.util.concurrent.CompletableFuture;

public class CompletionSource extends CompletableFuture<Object> {
}
