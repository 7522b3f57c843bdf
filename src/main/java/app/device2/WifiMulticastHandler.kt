/*
 * Creates the multicast lock lazily on the first "acquire" and reuses it afterwards; any other
 * method name reports notImplemented.
 */
package app.device2

import android.content.Context
import android.net.wifi.WifiManager

import com.solriza.planitearth.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Acquires and releases a Wi-Fi multicast lock on request over a Flutter method channel.
 */
class WifiMulticastHandler(activity: MainActivity) : MethodChannel.MethodCallHandler {
    val wifiManager = activity.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    var multicastLock: WifiManager.MulticastLock? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "acquire" -> {
                // The lock is not reference-counted, so a single release undoes any number of
                // acquires.
                val lock = multicastLock ?: wifiManager.createMulticastLock("exampleapp-indigo-discovery")
                    .apply {
                        setReferenceCounted(false)
                        multicastLock = this
                    }
                if (!lock.isHeld) lock.acquire()
                result.success(null)
            }
            "release" -> {
                // Release succeeds even when no lock was created or it is not held.
                multicastLock?.takeIf { it.isHeld }?.release()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
