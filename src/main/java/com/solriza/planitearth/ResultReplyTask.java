/*
 * Answers a Flutter MethodChannel.Result with success. Kind 0 reshapes the given map into exactly
 * three string entries: resultStatus, result and memo. Every other kind passes the map through
 * unchanged.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ResultReplyTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Map arguments;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Missing or null values become empty strings, so Dart always gets three non-null
                // strings. A non-String value fails the cast.
                Map map = this.arguments;
                String status = (String) map.get("resultStatus");
                if (status == null) {
                    status = "";
                }
                kotlin.Pair statusPair = new kotlin.Pair("resultStatus", status);
                String resultText = (String) map.get("result");
                if (resultText == null) {
                    resultText = "";
                }
                kotlin.Pair resultPair = new kotlin.Pair("result", resultText);
                String memo = (String) map.get("memo");
                if (memo == null) {
                    memo = "";
                }
                // Keys other than these three are dropped from the reply.
                this.result.success(kotlin.collections.MapsKt.mapOf(statusPair, resultPair,
                        new kotlin.Pair("memo", memo)));
                return;
            }
            // Kind 1 and the default branch behave the same: the map, even null, is sent as it is.
            case 1: {
                this.result.success(this.arguments);
                return;
            }
            default: {
                this.result.success(this.arguments);
                return;
            }
        }
    }

    public ResultReplyTask(MethodChannel.Result result, Map arguments, int kind) {
        this.kind = kind;
        this.result = result;
        this.arguments = arguments;
    }
}
