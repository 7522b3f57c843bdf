/*
 * Serves a Flutter method channel that scans for Wi-Fi networks whose names start with a prefix
 * and asks the system for one of them, without requiring internet access. A join stores the
 * caller's result in pendingResult and registers a WifiJoinCallback. replyPending answers that
 * stored result at most once, on the main thread. releaseNetwork unregisters the callback, clears
 * joinedSsid, unbinds the process and answers any join still waiting. While a join is waiting,
 * another join is refused as busy.
 */
package com.solriza.planitearth

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Scans for and joins a mount's Wi-Fi network from inside the app.
 */
class WifiJoinHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {

    /**
     * Replies are posted here so Flutter results are answered on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The callback of the current join, or null when none is registered; releaseNetwork reads it
     * to unregister.
     */
    @Volatile var networkCallback: WifiJoinCallback? = null
    /**
     * joinedNetwork reports this value, sending an empty string as null.
     */
    @Volatile var joinedSsid: String = ""

    /**
     * The result of the join still waiting for an answer; while it is non-null, a new join replies
     * busy.
     */
    var pendingResult: MethodChannel.Result? = null
    @JvmField var channel: MethodChannel? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            "canScan" -> result.success(true)
            "scan" -> {
                // A missing prefix falls back to FALLBACK_PATTERN, so scan and join filter on the
                // same default.
                val prefix = call.argument<String>("prefix") ?: FALLBACK_PATTERN
                if (!wifiManager().isWifiEnabled) {
                    result.error("wifi_off", "Wi-Fi is switched off", null)
                    return
                }
                // A refused scan request is only logged; the results below then come from the most
                // recent sweep the system kept.
                try {
                    wifiManager().startScan()
                } catch (e: Exception) {
                    Log.i(TAG, "startScan refused (${e.javaClass.simpleName}), reading the last sweep instead")
                }
                val scan = try {
                    wifiManager().scanResults
                } catch (e: SecurityException) {
                    result.error("no_permission", e.message, null); return
                } catch (e: Exception) {
                    result.error("scan_failed", e.message, null); return
                }

                // One row per network, and the strongest of that network's radios.
                val best = scan
                    .filter { ssidOf(it).let { name -> name.isNotEmpty() && name.startsWith(prefix, ignoreCase = true) } }
                    .groupBy { ssidOf(it) }
                    .map { (_, radios) -> radios.maxBy { it.level } }

                Log.i(TAG, "scan saw ${scan.size} networks, ${scan.count { ssidOf(it).isNotEmpty() }} of them named")
                best.forEach { found ->
                    Log.i(TAG, "found \"${ssidOf(found)}\" ${found.level} dBm security=${found.capabilities}")
                }
                // The channel receives a list of maps holding only the name and signal level.
                result.success(best.map { mapOf("ssid" to ssidOf(it), "level" to it.level) })
            }
            "join" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result.error("unsupported", "Choosing a network from inside an app needs Android 10 or newer", null)
                    return
                }
                // One join at a time.
                if (pendingResult != null) {
                    result.error("busy", "A network request is already in progress", null)
                    return
                }
                val prefix = call.argument<String>("prefix") ?: FALLBACK_PATTERN
                val passphrase = call.argument<String>("passphrase") ?: ""
                var ssid = call.argument<String>("ssid") ?: ""

                // Drops an earlier callback and process binding before asking for a new network.
                releaseNetwork()

                // Look the security up in the last scan rather than ask. WEP has
                // no constant of its own and is asked for as WPA2.
                val security = when {
                    ssid.isEmpty() -> WifiSecurity.WPA2
                    else -> {
                        val capabilities = try {
                            wifiManager().scanResults.firstOrNull { ssidOf(it) == ssid }?.capabilities
                        } catch (e: Exception) {
                            null
                        }
                        when {
                            // An SSID absent from the last scan, or a scan that cannot be read, is
                            // treated as WPA2.
                            capabilities == null -> WifiSecurity.WPA2
                            capabilities.contains("SAE") -> WifiSecurity.WPA3
                            capabilities.contains("PSK") -> WifiSecurity.WPA2
                            capabilities.contains("WEP") -> WifiSecurity.WPA2
                            else -> WifiSecurity.OPEN
                        }
                    }
                }

                Log.i(TAG, "joining \"${ssid.ifEmpty { "$prefix*" }}\" as $security")

                val specifier = WifiNetworkSpecifier.Builder().apply {
                    // Without an SSID, any network whose name starts with the prefix can match.
                    if (ssid.isNotEmpty()) setSsid(ssid) else setSsidPattern(PatternMatcher(prefix, PatternMatcher.PATTERN_PREFIX))
                    when (security) {
                        // An open network is asked for without a passphrase.
                        WifiSecurity.OPEN -> {}
                        // An empty passphrase leaves none set on the specifier.
                        WifiSecurity.WPA3 -> if (passphrase.isNotEmpty()) setWpa3Passphrase(passphrase)
                        WifiSecurity.WPA2 -> if (passphrase.isNotEmpty()) setWpa2Passphrase(passphrase)
                    }
                }.build()

                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    // The network need not offer internet access.
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build()

                // The result is stored before the request so the callback can answer it through
                // replyPending; if the request throws, it is answered at once with the exception
                // message.
                pendingResult = result
                val callback = WifiJoinCallback(this, ssid, prefix)
                networkCallback = callback
                try {
                    NotificationHelper.requestNetworkWithTimeout(connectivityManager(), request, callback)
                } catch (e: Exception) {
                    networkCallback = null
                    replyPending(e.message ?: "could not ask for the network", false)
                }
            }
            "joinedNetwork" -> result.success(joinedSsid.ifEmpty { null })
            "release" -> {
                releaseNetwork()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Answers the pending join once, on the main thread. */
    fun replyPending(message: String, connected: Boolean) {
        // Taking and clearing the result under the lock means only the first caller replies; later
        // calls return without answering.
        val r = synchronized(this) { pendingResult.also { pendingResult = null } } ?: return
        mainHandler.post {
            // On success the message is sent as the SSID; otherwise it is sent as the reason.
            if (connected) {
                r.success(mapOf("connected" to true, "ssid" to message))
            } else {
                r.success(mapOf("connected" to false, "reason" to message))
            }
        }
    }

    fun connectivityManager() =
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun wifiManager() =
        activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Give the phone's network back to the system. */
    fun releaseNetwork() {
        // Reading and clearing the field first means a second call finds null and skips both the
        // unregister and the reply.
        val callback = networkCallback
        networkCallback = null
        joinedSsid = ""
        if (callback != null) {
            try {
                connectivityManager().unregisterNetworkCallback(callback)
            } catch (_: Exception) {
            }
            // A join still waiting on the released callback is answered, so the next join is not busy.
            replyPending("released", false)
        }
        // Unbinding runs even with no callback, so the process stops preferring a joined network;
        // any failure is ignored.
        try {
            connectivityManager().bindProcessToNetwork(null)
        } catch (_: Exception) {
        }
    }

    private companion object {
        const val TAG = "PlanItMountWifi"

        /** The SSID prefix used when the caller names none. */
        const val FALLBACK_PATTERN = "AM"

        /** The SSID a scan result actually carries, with the quotes stripped. */
        @Suppress("DEPRECATION")
        fun ssidOf(result: ScanResult): String {
            // On Android 13 and newer the name comes from wifiSsid with quotes trimmed; if that is
            // null, empty or throws, the older SSID field is used, and a missing name becomes an
            // empty string.
            val sdk33 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runCatching { result.wifiSsid?.toString()?.trim('"') }.getOrNull()
            } else {
                null
            }
            if (!sdk33.isNullOrEmpty()) return sdk33
            return result.SSID?.trim('"') ?: ""
        }
    }
}
