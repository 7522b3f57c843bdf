/*
 * Acts on the permission broadcast for the device manager's pending USB request: a broadcast
 * matching its action and token clears the request, then starts capture or answers the caller with
 * an error.
 */
package com.solriza.planitearth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives Android's grant or denial for a device this controller asked to open. */
internal class UsbPermissionReceiver3(
    private val owner: UvcDeviceManager,
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        val request = owner.pendingRequest ?: return
        val device = request.device
        if (intent.action != owner.permissionAction) return
        if (intent.getIntExtra("hdmi_token", -1) != request.token) return

        // Both are cleared before answering, so a repeated broadcast finds no request and returns
        // early.
        owner.pendingRequest = null
        owner.permissionIntent = null
        if (owner.usbManager.hasPermission(device)) {
            owner.startCapture(request)
        } else {
            owner.deviceName = device.deviceName
            request.result.error("hdmi_usb_permission", null, null)
        }
    }
}
