/*
 * Reports a failure to a Flutter MethodChannel.Result. kind picks the error code, and the
 * throwable's message becomes the error message, which may be null. The two-argument constructor
 * fixes kind 2. Under kind 2 a CancelledException is answered as success {cancelled: true} rather
 * than as an error. Each run sends exactly one reply.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReplyTask implements Runnable {
    public final int kind;
    public final Throwable error;
    public final MethodChannel.Result result;

    /**
     * Defaults to kind 2, the SER_POST_PROCESS case that turns cancellation into a normal result.
     */
    public ErrorReplyTask(MethodChannel.Result result, Throwable error) {
        this.kind = 2;
        this.error = error;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String message = this.error.getMessage();
                this.result.error("alipay_failed", message, null);
                return;
            }
            case 1: {
                String message = this.error.getMessage();
                this.result.error("apk_failed", message, null);
                return;
            }
            case 2: {
                Throwable throwable = this.error;
                // A cancel arrives in Dart as a successful map with the cancelled key, so Dart can
                // tell it apart from a failure.
                if (throwable instanceof CancelledException) {
                    this.result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair<>("cancelled", Boolean.TRUE)));
                } else {
                    String message = throwable.getMessage();
                    this.result.error("SER_POST_PROCESS", message, null);
                }
                return;
            }
            case 3: {
                String message = this.error.getMessage();
                this.result.error("MEDIA_EXPORT_FAILED", message, null);
                return;
            }
            // Any kind outside 0 to 3 reports SQUARE_CROP_FAILED.
            default: {
                String message = this.error.getMessage();
                this.result.error("SQUARE_CROP_FAILED", message, null);
                return;
            }
        }
    }

    public ErrorReplyTask(MethodChannel.Result result, Throwable error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }
}
