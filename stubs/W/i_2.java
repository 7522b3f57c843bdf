// Stand-in for CameraX's ImmediateFuture.ImmediateFailedFuture (R8-renamed W.i_2).
package W;

public final class i_2 extends C5.y_2 {
    public i_2(Throwable cause, int kind) {
        completeExceptionally(cause);
    }
}
