package com.solriza.planitearth

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone

/** Helpers beside the ASI SDK calls: the SER file header that recordings start with, and the HackRF opener. */
object AsiSdk {
    /**
     * The 178-byte SER header: file id, colour id, byte order, size, bits per plane and frame
     * count, then the observer, instrument and telescope texts and the local and UTC start times.
     */
    @JvmStatic
    fun serHeader(width: Int, instrument: String, height: Int, frames: Int, colorId: Int, bitsPerPlane: Int): ByteArray {
        val header = ByteBuffer.allocate(178).order(ByteOrder.LITTLE_ENDIAN)
        header.put("LUCAM-RECORDER".toByteArray(Charsets.US_ASCII))
        header.putInt(0)
        header.putInt(colorId)
        // 16-bit samples are stored little-endian.
        header.putInt(1)
        header.putInt(width)
        header.putInt(height)
        header.putInt(bitsPerPlane)
        header.putInt(frames)
        for (text in listOf("", instrument, "")) {
            header.put(text.toByteArray(Charsets.US_ASCII).copyOf(40))
        }
        // 100 ns ticks since 0001-01-01, the same clock as the frame timestamps.
        val now = System.currentTimeMillis()
        header.putLong((now + TimeZone.getDefault().getOffset(now) + 62135596800000L) * 10000)
        header.putLong((now + 62135596800000L) * 10000)
        return header.array()
    }

    /**
     * Asks the download page where the current build lies: the page answers with a redirect to
     * the CDN, whose address is returned. Throws when no redirect comes.
     */
    @JvmStatic
    fun lookupDownloadUrl(): String {
        val connection = java.net.URL("https://www.vendor.example/download").openConnection() as java.net.HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.instanceFollowRedirects = false
            val location = connection.getHeaderField("Location")
            check(connection.responseCode in 300..399 && !location.isNullOrEmpty())
            return location
        } finally {
            connection.disconnect()
        }
    }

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
