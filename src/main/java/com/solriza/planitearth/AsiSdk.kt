package com.solriza.planitearth

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.IOException

object AsiSdk {
    /** HackRF One: vendor 1d50, product 6089. */
    private fun hackRf(activity: Activity): Pair<UsbManager, UsbDevice?> {
        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        return usbManager to usbManager.deviceList.values.firstOrNull { it.vendorId == 0x1D50 && it.productId == 0x6089 }
    }

    /** True when a HackRF is attached; the ADS-B reader then streams from it instead of librtlsdr. */
    @JvmStatic
    fun isDevicePresent(activity: Activity): Boolean = hackRf(activity).second != null

    /**
     * Opens the attached HackRF and claims its bulk IN endpoint for streaming. keepRunning is the
     * reader's own state; opening stops early once it reports false.
     */
    @JvmStatic
    fun openStream(activity: Activity, keepRunning: () -> Any?): UsbHackRfStream {
        val (usbManager, device) = hackRf(activity)
        if (device == null) throw IOException("No HackRF attached")
        if (!usbManager.hasPermission(device)) throw IOException("USB permission for the HackRF was not granted")
        if (keepRunning() != true) throw IOException("HackRF reader stopped")
        val connection = usbManager.openDevice(device) ?: throw IOException("The HackRF could not be opened")
        val usbInterface = device.getInterface(0)
        val endpoint = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN
        }
        if (endpoint == null || !connection.claimInterface(usbInterface, true)) {
            connection.close()
            throw IOException("The HackRF offers no bulk sample endpoint")
        }
        return UsbHackRfStream(connection, usbInterface, endpoint)
    }
}
