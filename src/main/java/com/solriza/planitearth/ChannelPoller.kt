/*
 * Turns each USB attach or detach broadcast into a map of string values, appends it to the
 * bridge's bounded deviceEvents history and posts it to the main handler for Dart.
 */
package com.solriza.planitearth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * The astro bridge's USB attach/detach receiver: each event is kept for "deviceEvents" and sent
 * to Dart as onDeviceChange.
 */
class ChannelPoller(val bridge: AstroCameraBridge) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other broadcast action returns here, and a broadcast without a device returns just
        // below, so neither records anything.
        val action = when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> "attached"
            UsbManager.ACTION_USB_DEVICE_DETACHED -> "detached"
            else -> return
        }
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
        val event = mapOf(
            "action" to action,
            "vendorId" to device.vendorId.toString(),
            "productId" to device.productId.toString(),
            "at" to System.currentTimeMillis().toString(),
        )
        synchronized(bridge.deviceEvents) {
            bridge.deviceEvents.addLast(event)
            // The deque is trimmed while locked, and only the 40 newest events stay: a 41st drops
            // the oldest.
            while (bridge.deviceEvents.size > 40) bridge.deviceEvents.removeFirst()
        }
        bridge.mainHandler.post(ChannelEventNotifier(bridge, event, 2))
    }
}
