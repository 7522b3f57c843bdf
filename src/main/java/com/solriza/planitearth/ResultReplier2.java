/*
 * Answers a Flutter method call from a posted task; in kind 0 a Throwable value becomes an error
 * reply and any other value a success.
 */
package com.solriza.planitearth;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class ResultReplier2 implements Runnable {
    public final int kind;
    public final Object value;
    public final MethodChannel.Result result;

    public ResultReplier2(Object pigReplyTarget, MethodChannel.Result pigResultRef) {
        kind = 0;
        value = pigReplyTarget;
        result = pigResultRef;
    }

    public ResultReplier2(MethodChannel.Result result, Object value) {
        kind = 1;
        this.result = result;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            MethodChannel.Result reply = result;
            Object value = this.value;
            // A null or blank message falls back to the class's simple name, so the error always
            // has text; e.g. an IllegalStateException with message "" is logged and answered as
            // "asi_failed" with message "IllegalStateException".
            Throwable throwable = value instanceof Throwable ? (Throwable) value : null;
            if (throwable == null) {
                reply.success(value);
            } else {
                String message = throwable.getMessage();
                if (message != null && kotlin.text.StringsKt.isBlank(message)) {
                    message = null;
                }
                if (message == null) {
                    message = throwable.getClass().getSimpleName();
                }
                Log.w("PlanItASI", "call failed: " + message, throwable);
                reply.error("asi_failed", message, null);
            }
            return;
        }
        default:
            // Kind 1 answers the value as a success.
            result.success(value);
            return;
        }
    }
}
