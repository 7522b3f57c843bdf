package com.solriza.planitearth

import android.hardware.usb.UsbDevice
import io.flutter.plugin.common.MethodChannel

/** A USB device being opened, with the token and call result of that attempt. */
internal data class PendingUsbOpen(
    val device: UsbDevice,
    val token: Int,
    val result: MethodChannel.Result
) {
    /**
     * Prints the fields under the label "Opening" instead of the class name.
     */
    override fun toString(): String =
        "Opening(device=$device, token=$token, result=$result)"
}
