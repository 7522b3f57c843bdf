package com.solriza.planitearth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * The USB camera session's receivers: mode 0 gets attach and detach broadcasts, any other mode
 * the answer to a permission request.
 */
class UsbBroadcastReceiver(val session: UsbCameraSession, val mode: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (mode != 0) {
            if (intent.action != session.permissionAction) return
            val pending = session.pendingPermissionResult ?: return
            session.pendingPermissionResult = null
            try {
                session.activity.unregisterReceiver(this)
            } catch (ignored: Exception) {
            }
            pending.success(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            return
        }
        if (intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
        @Suppress("DEPRECATION")
        val name = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.deviceName ?: return
        // An open still running is told to end as detached; an open session is closed and Dart
        // is told.
        val detached = synchronized(session.lock) {
            if (name == session.openState.pendingName) session.openState.detachRequested = true
            if (name == session.openState.committedName) session.detachSession() else null
        } ?: return
        session.releaseAsync(detached)
        session.channel?.invokeMethod("detached", mapOf("name" to name))
    }
}
