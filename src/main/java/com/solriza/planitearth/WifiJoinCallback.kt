/*
 * Handles the outcome of one network join request for the owner. When the network becomes
 * available, the whole process is bound to it, the SSID (or alternateName if the SSID is empty) is
 * stored, and the pending request is answered. Loss clears the stored name and the binding, and
 * failure answers with could_not_join.
 */
package com.solriza.planitearth

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

class WifiJoinCallback(
    private val owner: WifiJoinHandler,
    private val ssid: String,
    private val alternateName: String
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.connectivityManager().bindProcessToNetwork(network)
        owner.joinedSsid = ssid.ifEmpty { alternateName }
        Log.i(
            "PlanItMountWifi",
            "joined \"${ssid.ifEmpty { alternateName }}\" and bound to it"
        )
        owner.replyPending(owner.joinedSsid, true)
    }

    override fun onLost(network: Network) {
        Log.w("PlanItMountWifi", "the joined network was lost")
        owner.joinedSsid = ""
        // Passing null removes the process binding, so traffic goes back to the default network.
        owner.connectivityManager().bindProcessToNetwork(null)
        // Dart is told on the main handler rather than on the callback's thread.
        owner.mainHandler.post(WorkerTask(owner, 4))
    }

    override fun onUnavailable() {
        Log.w("PlanItMountWifi", "the selected network was not joined")
        owner.replyPending("could_not_join", false)
    }
}
