/*
 * Handles the reply to a USB permission request. It takes and clears the controller's pending
 * device and result pair and unregisters the receiver, then either reports no_permission or opens
 * that device on the controller's worker.
 */
package com.solriza.planitearth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UsbPermissionReceiver(val controller: EafUsbBridge) : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context, intent: Intent) {
        if (intent.action != "com.solriza.planitearth.EAF_USB_PERMISSION") return
        val pending = controller.pendingPermission
        // Clearing this first means a repeated broadcast finds nothing pending, so the result is
        // answered at most once.
        controller.pendingPermission = null
        try {
            controller.activity.unregisterReceiver(controller.permissionReceiver)
        } catch (e: Exception) {
            // The receiver may already be unregistered.
        }
        if (pending == null) return
        val result = pending.second
        if (!intent.getBooleanExtra("permission", false)) {
            result.error("no_permission", "USB permission was not granted", null)
            return
        }
        val device = pending.first
        controller.runOnWorker(result) { controller.openGranted(device) }
    }
}
