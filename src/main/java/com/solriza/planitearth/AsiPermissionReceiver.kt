/*
 * Forwards the result of the camera permission request to whichever method-channel call is waiting
 * on the bridge.
 */
package com.solriza.planitearth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands the ASI camera permission broadcast to the bridge's pending method-channel result.
 */
class AsiPermissionReceiver(val bridge: AstroCameraBridge) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "com.solriza.planitearth.ASI_CAMERA_PERMISSION") return
        val granted = intent.getBooleanExtra("permission", false)
        val pending = bridge.permissionResult
        // The pending result is cleared before it is answered, so a repeated broadcast finds null
        // and does not reply to the same call twice.
        bridge.permissionResult = null
        pending?.success(granted)
    }
}
