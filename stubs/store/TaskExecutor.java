// Stand-in for the transport runtime's synchronization guard: runs work in its critical section.
package store;

import java.util.concurrent.Callable;

public interface TaskExecutor {
    Object runGuarded(Callable<?> work);
}
