package com.solriza.planitearth

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbManager
import java.io.IOException

/**
 * librtlsdr over the file descriptor of an RTL-SDR dongle that the app opened through UsbManager:
 * tuned to 1090 MHz at 2 MS/s for the ADS-B reader.
 */
object RtlSdrNativeProbe {
    init {
        // Without the library the native calls below throw UnsatisfiedLinkError, which the
        // reader and the debug probe report.
        runCatching { System.loadLibrary("rtlsdr_bridge") }
    }

    fun openReader(activity: Activity): UsbSdrHandle {
        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        // RTL2832U dongles: Realtek 0bda with product 2838 or 2832.
        val device = usbManager.deviceList.values.firstOrNull {
            it.vendorId == 0x0BDA && (it.productId == 0x2838 || it.productId == 0x2832)
        } ?: throw IOException("No RTL-SDR device attached")
        if (!usbManager.hasPermission(device)) {
            throw IOException("USB permission for the RTL-SDR was not granted")
        }
        val connection = usbManager.openDevice(device)
            ?: throw IOException("The RTL-SDR could not be opened")
        val handle = try {
            open(connection.fileDescriptor, 1_090_000_000L, 2_000_000L, 49)
        } catch (error: Throwable) {
            connection.close()
            throw error
        }
        if (handle == 0L) {
            connection.close()
            throw IOException("librtlsdr could not configure the RTL-SDR")
        }
        return UsbSdrHandle(connection, handle)
    }

    /** Opens and tunes the device behind fd; 0 on failure. */
    @JvmStatic
    external fun open(fd: Int, frequencyHz: Long, sampleRateHz: Long, gain: Int): Long

    /** Reads interleaved unsigned 8-bit I/Q into buffer; the byte count, or < 0 on error. */
    @JvmStatic
    external fun read(handle: Long, buffer: ByteArray): Int

    @JvmStatic
    external fun closeProbe(handle: Long)

    /** Opens the first dongle, reads briefly at the given tuning and describes what came back. */
    @JvmStatic
    external fun probe(frequencyHz: Long, sampleRateHz: Long, gain: Int): String
}
