/*
 * Reports a failure to the Dart side of a Flutter method channel with one result.error call, whose
 * code is chosen by kind and whose message comes from the stored exception.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

/** Sends an error reply built from an exception; {@code kind} picks the error code. */
public final class ErrorReplyRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    public ErrorReplyRunnable(MethodChannel.Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // toString is used rather than getMessage, so the reply includes the exception
                // class name and its message is never null.
                String message = error.toString();
                result.error("READ_FAILED", message, null);
                break;
            }
            case 1: {
                Exception e = error;
                String msg = e.getMessage();
                // getMessage can be null; a fixed text is sent instead.
                if (msg == null) msg = "SPP connection failed";
                result.error("connect_failed", msg, null);
                break;
            }
            case 2: {
                // Here the message is passed as it is and may be null.
                result.error("write_failed", error.getMessage(), null);
                break;
            }
            // Any kind other than 0, 1 or 2 reports code server.
            default: {
                Exception e = error;
                String msg = e.getMessage();
                if (msg == null) msg = "RTL-SDR read failed";
                result.error("server", msg, null);
                break;
            }
        }
    }
}
