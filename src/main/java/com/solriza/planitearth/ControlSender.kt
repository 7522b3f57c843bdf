package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection

/**
 * UsbDeviceConnection.controlTransfer'a isteği aynen iletip sonucunu döner.
 * ControlTransfer arayüzünü sağlar.
 */
class ControlSender(
    @JvmField val connection: UsbDeviceConnection,
    /** Oluşturanın verdiği tür numarası; aktarımı etkilemez. */
    private val variant: Int,
) : ControlTransfer {
    override fun transfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray?,
        length: Int,
        timeout: Int,
    ): Int = connection.controlTransfer(
        requestType, request, value, index, buffer, length, timeout,
    )
}
