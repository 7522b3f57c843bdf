/*
 * When run, answers one Flutter MethodChannel result with success and a stored map; the kind
 * decides whether the map is rebuilt first.
 */
package app.device2;

import com.solriza.planitearth.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ResultDispatcher implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Map payload;

    public ResultDispatcher(MethodChannel.Result result, Map payload, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kind 0 always replies with exactly three keys, resultStatus, result and memo,
                // using an empty string for any that is missing or null, and drops other payload
                // keys. A value that is not a String throws ClassCastException.
                String status = (String) this.payload.get("resultStatus");
                kotlin.Pair statusPair = new kotlin.Pair("resultStatus", status == null ? "" : status);
                String resultText = (String) this.payload.get("result");
                kotlin.Pair resultPair = new kotlin.Pair("result", resultText == null ? "" : resultText);
                String memo = (String) this.payload.get("memo");
                this.result.success(kotlin.collections.MapsKt.mapOf(statusPair, resultPair, new kotlin.Pair("memo", memo != null ? memo : "")));
                return;
            }
            // Kind 1 and every other kind pass the payload through unchanged.
            case 1:
                this.result.success(this.payload);
                return;
            default: {
                boolean active = MainActivity.active;
                this.result.success(this.payload);
                return;
            }
        }
    }
}
