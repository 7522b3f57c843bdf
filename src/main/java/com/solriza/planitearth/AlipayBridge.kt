package com.solriza.planitearth

import android.app.Activity
import com.alipay.sdk.app.PayTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Alipay app payments: "pay" runs the blocking SDK call off the main thread and replies there. */
class AlipayBridge(val activity: Activity) {
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "pay") return result.notImplemented()
        val orderInfo = call.argument<String>("orderInfo")
        Thread {
            try {
                val payResult = PayTask(activity).payV2(orderInfo, true)
                activity.runOnUiThread(ResultReplyTask(result, payResult, 0))
            } catch (error: Throwable) {
                activity.runOnUiThread(ErrorReplyTask(result, error, 0))
            }
        }.start()
    }
}
