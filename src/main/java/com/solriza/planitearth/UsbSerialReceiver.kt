/*
 * Turns USB broadcasts into state on a SerialPortController. In mode 0, each attach or detach
 * becomes an event map that is appended to the controller's shared, size-capped eventLog and then
 * posted to Dart. In other modes, a permission reply completes and clears the controller's pending
 * result and unregisters its permissionReceiver.
 */
package com.solriza.planitearth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

/**
 * Receives USB attach/detach broadcasts (mode 0) and the result of a USB
 * serial permission request (any other mode).
 */
class UsbSerialReceiver(
    val plugin: SerialPortController,
    val mode: Int
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (mode) {
            0 -> {
                val action = intent.action
                // Any other action returns early, so nothing is logged, stored or sent.
                val actionStr = when (action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> "attached"
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> "detached"
                    else -> return
                }
                // The single-argument getParcelableExtra is deprecated on
                // newer API levels but still works on all of them.
                @Suppress("DEPRECATION")
                val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                val atMs = System.currentTimeMillis()
                val event = mapOf(
                    "at" to atMs,
                    "action" to actionStr,
                    "vendorId" to usbDevice?.vendorId,
                    "productId" to usbDevice?.productId,
                    "productName" to usbDevice?.let { device ->
                        try {
                            // Any exception while reading productName gives null instead of
                            // aborting the whole event.
                            device.productName
                        } catch (_: Exception) {
                            null
                        }
                    },
                    "serialKind" to usbDevice?.let { SerialPortController.detectChipKind(it) }
                )

                // Keep at most the 40 most recent events.
                synchronized(plugin.eventLog) {
                    plugin.eventLog.addLast(event)
                    while (plugin.eventLog.size > 40) {
                        plugin.eventLog.removeFirst()
                    }
                }

                // The log line uses hex vendor:product ids, or "?" when the intent carries no
                // device.
                val ids = usbDevice?.let {
                    "${SerialPortController.hexId(it.vendorId)}:${SerialPortController.hexId(it.productId)}"
                } ?: "?"
                val productName = usbDevice?.let {
                    try {
                        it.productName
                    } catch (_: Exception) {
                        null
                    }
                } ?: ""
                Log.i("PlanItUsbSerial", "$actionStr $ids $productName")

                // Sent to Dart on the main thread; with no channel attached the event is dropped.
                plugin.mainHandler.post { plugin.channel?.invokeMethod("onDeviceChange", event) }
            }
            else -> {
                if (intent.action == "com.solriza.planitearth.USB_SERIAL_PERMISSION") {
                    // A missing extra counts as denied.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // Taking pendingResult and nulling it before replying means a repeated
                    // broadcast finds null, so the same Result is never completed twice.
                    val pending = plugin.pendingResult
                    plugin.pendingResult = null
                    try {
                        // A failure to unregister, for example when the receiver is already gone,
                        // is ignored so the caller still gets its answer.
                        plugin.activity.unregisterReceiver(plugin.permissionReceiver)
                    } catch (_: Exception) {
                    }
                    pending?.success(granted)
                }
            }
        }
    }
}
