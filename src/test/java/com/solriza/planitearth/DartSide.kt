package com.solriza.planitearth

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Dart's end of one method call: the reply the app gave, once it gave one. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var details: Any? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode; message = errorMessage; details = errorDetails; done = true
    }
    override fun notImplemented() { notImplemented = true; done = true }
}

/** Runs the main looper (and lets background threads work) until the reply comes or time runs out. */
fun waitFor(timeoutMs: Long = 5000, ready: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ready() || System.currentTimeMillis() > end) return
        Thread.sleep(5)
    }
}

/** Plays Dart: sends a call to the handler that the app registered on the channel and waits for the reply. */
fun DartExecutor.call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 5000): Reply {
    val reply = Reply()
    invokeMethod(channel, method, arguments, reply)
    waitFor(timeoutMs) { reply.done }
    return reply
}

/** The calls and events that the app has sent to Dart on a channel so far. */
fun DartExecutor.sent(channel: String): List<DartExecutor.Message> = synchronized(toDart) { toDart.filter { it.channel == channel } }
