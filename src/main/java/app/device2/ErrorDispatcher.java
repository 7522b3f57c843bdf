/*
 * When run, answers one Flutter MethodChannel result with an error built from a stored Throwable.
 * The kind picks a fixed error code string, the Throwable's message becomes the error message, and
 * no details are sent.
 */
package app.device2;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorDispatcher implements Runnable {
    public final int kind;
    public final Throwable error;
    public final MethodChannel.Result result;

    public ErrorDispatcher(MethodChannel.Result result, Throwable th, int i) {
        this.kind = i;
        this.result = result;
        this.error = th;
    }

    @Override
    public final void run() {
        // Any kind other than 0 to 3 falls through to the default code.
        switch (this.kind) {
            case 0:
                this.result.error("alipay_failed", this.error.getMessage(), null);
                return;
            case 1:
                this.result.error("apk_failed", this.error.getMessage(), null);
                return;
            case 2:
                // Kind 2 treats a CancelledException as a normal outcome and replies with success
                // and a map whose cancelled entry is true.
                if (!(this.error instanceof CancelledException)) {
                    this.result.error("SER_POST_PROCESS", this.error.getMessage(), null);
                    return;
                } else {
                    this.result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("cancelled", Boolean.TRUE)));
                    return;
                }
            case 3:
                this.result.error("MEDIA_EXPORT_FAILED", this.error.getMessage(), null);
                return;
            default:
                this.result.error("SQUARE_CROP_FAILED", this.error.getMessage(), null);
                return;
        }
    }

    /**
     * This constructor fixes kind at 2.
     */
    public ErrorDispatcher(MethodChannel.Result result, Throwable th) {
        this.kind = 2;
        this.error = th;
        this.result = result;
    }
}
