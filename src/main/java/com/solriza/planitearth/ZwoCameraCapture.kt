package com.solriza.planitearth

import android.content.Context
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
