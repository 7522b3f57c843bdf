/*
 * When run, sends the stored byte array as a successful method-channel reply. Both branches of
 * kind end in the same single result.success call with the same array, on whichever thread runs
 * it.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

/** Sends a byte-array success reply on the thread it is posted to. */
public final class SuccessReplyRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final byte[] data;

    public SuccessReplyRunnable(MethodChannel.Result result, byte[] data, int kind) {
        this.kind = kind;
        this.result = result;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                result.success(data);
                break;
            }
            default: {
                MethodChannel.Result r = result;
                byte[] d = data;
                boolean main = MainActivity.mainlandBuildRequired;
                r.success(d);
                break;
            }
        }
    }
}
