// Stand-in for WorkManager's future wrapper: its ListenableFuture delegate.
package futures;

public class FutureHandle {
    public final C5.y_2 delegate = new C5.y_2();
}
