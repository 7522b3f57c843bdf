package com.solriza.planitearth

import android.content.Context
import android.hardware.usb.UsbDevice
import capture.CaptureResult

object ZwoCameraCapture {
    @JvmStatic
    fun startCapture(
        context: Context, width: Int, height: Int, exposureUs: Long, gain: Int, offset: Int, bitsPerPixel: Int,
        log: MutableList<String>, bandwidth: Int, deviceId: Int, cancelled: () -> Boolean, startX: Int, startY: Int,
    ): CaptureResult<UsbDeviceSession2> =
        // The SDK-free driver for this camera is not part of this code.
        CaptureResult(null, "unsupported", width, height)
}

// The SDK-free driver for parameter-program cameras is not part of this code.
internal fun AsiSdk.startProgram(
    context: Context, device: UsbDevice, program: CameraProfile, width: Int, height: Int, bitsPerPixel: Int,
    bin: Int, hdrBin: Boolean, swBin: Boolean, exposureUs: Long, gain: Int, offset: Int, bandwidth: Int,
    dropFrames: Int, left: Int, top: Int, log: MutableList<String>, cancelled: () -> Boolean,
): Outcome = Outcome(null, "unsupported")

// The SDK-free driver for the ASI120 Mini is not part of this code.
fun AsiSdk.startMiniCapture(
    context: Context, deviceId: Int, width: Int, height: Int, bin: Int, bitsPerPixel: Int, exposureUs: Long,
    gain: Int, offset: Int, hdrBin: Boolean, swBin: Boolean, bandwidth: Int, left: Int, top: Int,
    log: MutableList<String>, cancelled: () -> Boolean,
): Outcome2 = Outcome2(null, "unsupported")
