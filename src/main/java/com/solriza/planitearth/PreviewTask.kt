package com.solriza.planitearth

import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Renders one frame of [state] as a JPEG preview on the state's executor and hands it, with the
 * frame's measurements, to the state's handler; the frame then goes back to the loop thread.
 */
class PreviewTask(
    val state: AstroCameraState,
    val buffer: ByteBuffer,
    val pixels: IntArray,
    val width: Int,
    val height: Int,
    val step: Int,
    val fps: Double,
    val frames: Int,
    val frame: BufferSlice,
) : Runnable {
    override fun run() {
        try {
            val measured = state.analyze(buffer)
            state.fillPixels(buffer, pixels, width, height, step)
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            val encoded = ByteArrayOutputStream(64 * 1024)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, encoded)
            bitmap.recycle()
            state.handler(encoded.toByteArray(), width, height, fps, frames, measured.values!!, measured.mean, measured.histogram)
        } catch (failure: Throwable) {
            Log.w("PlanItASI", "preview picture failed", failure)
        } finally {
            // Only the loop thread releases frames to the source, and the next preview may start.
            state.pending.add(frame)
            state.rateLogged = false
        }
    }
}
