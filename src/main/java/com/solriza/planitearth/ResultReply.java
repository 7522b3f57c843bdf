/*
 * Runnable that answers a Flutter method call with a written count, optionally wrapped with a
 * native timing value.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

// Replies with the written count, or with a map that also carries the native time when detailed.
public final class ResultReply implements Runnable {

    public final MethodChannel.Result result;
    public final boolean detailed;
    public final int written;
    public final long nativeUs;

    public ResultReply(MethodChannel.Result result, boolean detailed, int written, long nativeUs) {
        this.result = result;
        this.detailed = detailed;
        this.written = written;
        this.nativeUs = nativeUs;
    }

    @Override
    public final void run() {
        Object value;
        // Example: detailed with written 512 and nativeUs 900 sends the map {written: 512,
        // nativeUs: 900}. Otherwise it sends only the boxed 512.
        if (detailed) {
            value = kotlin.collections.MapsKt.mapOf(new Pair[]{new Pair("written", Integer.valueOf(written)), new Pair("nativeUs", Long.valueOf(nativeUs))});
        } else {
            value = Integer.valueOf(written);
        }
        result.success(value);
    }
}
