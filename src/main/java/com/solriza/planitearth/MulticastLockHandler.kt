/*
 * Answers method calls to acquire or release a single Wi-Fi multicast lock, created on the first
 * acquire and kept in multicastLock for reuse; other methods get notImplemented.
 */
package com.solriza.planitearth

import android.content.Context
import android.net.wifi.WifiManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MulticastLockHandler(activity: MainActivity) : MethodChannel.MethodCallHandler {
    private val wifiManager: WifiManager =
        activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    var multicastLock: WifiManager.MulticastLock? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "acquire" -> {
                val lock = multicastLock ?: wifiManager.createMulticastLock("app-indigo-discovery")
                    .apply {
                        // Without reference counting, one release frees the lock however often it
                        // was acquired, and the isHeld checks skip redundant calls.
                        setReferenceCounted(false)
                        multicastLock = this
                    }
                if (!lock.isHeld) {
                    lock.acquire()
                }
                result.success(null)
            }
            "release" -> {
                // Releasing before any acquire still succeeds.
                multicastLock?.let { lock ->
                    if (lock.isHeld) {
                        lock.release()
                    }
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

}
