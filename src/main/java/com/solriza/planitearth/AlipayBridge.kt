package com.solriza.planitearth

import android.app.Activity
import dispatch.DispatchRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Alipay app payments: "pay" runs the blocking SDK call off the main thread and replies there. */
class AlipayBridge(val activity: Activity) {
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "pay") return result.notImplemented()
        Thread(DispatchRunnable(this, call.argument<String>("orderInfo"), result, 23)).start()
    }
}
