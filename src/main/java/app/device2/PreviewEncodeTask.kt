/*
 * Turns one frame into a preview on a worker thread. camera.analyze measures the frame, fillPixels
 * writes ARGB pixels into the shared array, and the JPEG goes with the measurements to
 * the state's handler.
 */
package app.device2

import android.graphics.Bitmap
import android.util.Log
import com.solriza.planitearth.AstroCameraState
import com.solriza.planitearth.BufferSlice
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Encodes a preview JPEG from a frame buffer, then returns the pooled buffer
 * to [AstroCameraState]'s queue and clears its preview flag.
 */
class PreviewEncodeTask(
    val camera: AstroCameraState,
    val frame: ByteBuffer,
    val pixels: IntArray,
    val width: Int,
    val height: Int,
    val stride: Int,
    val gain: Double,
    val orientation: Int,
    val pooledBuffer: BufferSlice,
) : Runnable {
    override fun run() {
        try {
            val measured = camera.analyze(frame)
            camera.fillPixels(frame, pixels, width, height, stride)
            // An encoding failure gives null and skips the callback; other failures are logged
            // below.
            val jpeg = runCatching {
                val bitmap = Bitmap.createBitmap(
                    pixels,
                    width,
                    height,
                    Bitmap.Config.ARGB_8888,
                )
                val encoded = ByteArrayOutputStream(64 * 1024)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, encoded)
                // The bitmap is freed once compressed at quality 80.
                bitmap.recycle()
                encoded.toByteArray()
            }.getOrNull()
            if (jpeg != null) {
                camera.handler(
                    jpeg,
                    width,
                    height,
                    gain,
                    orientation,
                    measured.values!!,
                    measured.mean,
                    measured.histogram,
                )
            }
        } catch (failure: Throwable) {
            Log.w("PlanItASI", "preview picture failed", failure)
        } finally {
            // This runs on success or failure, so the buffer always returns to the pool and the
            // flag is always cleared.
            camera.pending.add(pooledBuffer)
            camera.rateLogged = false
        }
    }
}
