/*
 * Reports a caught exception to a Flutter MethodChannel.Result as an error, choosing the code and
 * message by kind. Kinds 0 to 3 map to fixed codes with the exception text or a default. Any other
 * kind, set to 4 by the two-argument constructor, maps scanner exception types to fixed codes and
 * messages. As a Runnable, the reply happens on whichever thread runs it.
 */
package app.device2;

import io.flutter.plugin.common.MethodChannel;

import scanner.AlreadyStartedException;
import scanner.CameraException;
import scanner.NoCameraException;

public final class ResultErrorRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    public ResultErrorRunnable(MethodChannel.Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String message;
        String description;
        switch (this.kind) {
            case 0:
                // toString includes the exception class name, not only the message.
                this.result.error("READ_FAILED", this.error.toString(), null);
                break;
            case 1:
                message = this.error.getMessage();
                String connectMessage = message;
                // Kind 1 replaces a null message with a default; kind 2 passes a null message
                // through unchanged.
                if (message == null) {
                    connectMessage = "SPP connection failed";
                }
                this.result.error("connect_failed", connectMessage, null);
                break;
            case 2:
                this.result.error("write_failed", this.error.getMessage(), null);
                break;
            case 3:
                message = this.error.getMessage();
                description = message != null ? message : "RTL-SDR read failed";
                this.result.error("server", description, null);
                break;
            default:
                // The instanceof tests run in this order, so the first match decides the code. The
                // exception's own message is never sent in this branch, and anything unmatched
                // gets the generic code.
                Exception failure = this.error;
                if (!(failure instanceof AlreadyStartedException)) {
                    if (!(failure instanceof CameraException)) {
                        if (!(failure instanceof NoCameraException)) {
                            this.result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                            break;
                        } else {
                            this.result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                            break;
                        }
                    } else {
                        this.result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
                        break;
                    }
                } else {
                    this.result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
                    break;
                }
        }
    }

    /**
     * Always sets kind 4, so run takes the default scanner branch.
     */
    public ResultErrorRunnable(Exception error, MethodChannel.Result result) {
        this.kind = 4;
        this.error = error;
        this.result = result;
    }
}
