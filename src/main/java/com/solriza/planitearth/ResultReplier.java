/*
 * Runnable that completes a Flutter method call with one of five fixed outcomes.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

// Sends one fixed reply, chosen by kind, to a pending call.
public final class ResultReplier implements Runnable {

    public final int kind;
    public final MethodChannel.Result result;

    public ResultReplier(int kind, MethodChannel.Result result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kinds 0, 2 and 3 send errors with fixed codes and messages and no details. Kind 1 sends
        // true, and any other kind sends a null success.
        switch (kind) {
            case 0:
                // Flutter accepts only one reply per MethodChannel.Result, so each instance should
                // run once.
                result.error("invalid_image", "Unreadable thumbnail", null);
                return;
            case 1:
                result.success(Boolean.TRUE);
                return;
            case 2:
                result.error("connect_cancelled", "Bluetooth connection was cancelled", null);
                return;
            case 3:
                result.error("not_connected", "Bluetooth serial connection is not open", null);
                return;
            default:
                result.success(null);
                return;
        }
    }
}
