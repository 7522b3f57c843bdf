/*
 * Serves as a method-channel result that only logs the outcome of a debug snapshot call, with no
 * reply passed on.
 */
package com.solriza.planitearth

import android.util.Log

import io.flutter.plugin.common.MethodChannel

class DebugIntentSnapshotResult : MethodChannel.Result {
    override fun success(result: Any?) {
        // A non-list result, including null, is logged with "unknown" in place of the plane count.
        val planes = result as? List<*>
        Log.i("RtlSdrAdsb", "debug intent snapshot success planes=${planes?.size ?: "unknown"} result=$result")
    }

    override fun error(
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?,
    ) {
        Log.e(
            "RtlSdrAdsb",
            "debug intent snapshot error code=$errorCode message=$errorMessage details=$errorDetails",
        )
    }

    override fun notImplemented() {
        Log.e("RtlSdrAdsb", "debug intent snapshot not implemented")
    }
}
