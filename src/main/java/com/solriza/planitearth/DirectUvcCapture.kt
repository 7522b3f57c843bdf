/*
 * Streams a USB video-class device through a native call and draws its JPEG frames onto a Flutter
 * texture. run() blocks in streamNative with the open connection, and so needs a successful claim
 * first; ready() answers the pending Flutter result with the texture id and size, and frame()
 * hands in each JPEG. Frames go through a one-slot buffer to a single drain on the renderer
 * handler, which decodes, draws and, throttled, posts frame maps to the main thread through
 * publish. The running flag, set false only by stop(), gates every step, so late frames, posts and
 * results after a stop are dropped.
 */
package com.solriza.planitearth

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import androidx.annotation.Keep
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@Keep
internal class DirectUvcCapture(
    val token: Int,
    private val device: UsbDevice,
    val producer: TextureRegistry.SurfaceProducer,
    private var connection: UsbDeviceConnection?,
    private var result: MethodChannel.Result?,
    private val main: Handler,
    private val renderer: Handler,
    private val publish: (DirectUvcCapture, Map<String, Any?>) -> Unit,
    private val finished: (DirectUvcCapture) -> Unit,
) {
    /**
     * A caller sets an id here; the next frame that renders takes it, skips the 140 ms throttle
     * and publishes its full JPEG under "screenshot".
     */
    val screenshotRequest = AtomicReference<Int?>(null)

    @Volatile
    var analyze = false
    private var claimed: UsbInterface? = null

    @Volatile
    private var width = 0

    @Volatile
    private var height = 0
    /**
     * Starts true; getAndSet in stop() makes the switch to false happen once.
     */
    private val running = AtomicBoolean(true)
    /**
     * Holds only the newest unrendered JPEG, so a frame replaced before drain runs is dropped.
     */
    private val latest = AtomicReference<ByteArray?>(null)
    /**
     * True while a drain is posted or running, so the renderer queue holds at most one drain.
     */
    private val queued = AtomicBoolean(false)
    /**
     * Elapsed-realtime millis of the last publish; it starts at 0, so the first rendered frame
     * always publishes.
     */
    private var lastPulse = 0L
    private var firstFrame = true
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val destination = Rect()

    fun active(): Boolean = running.get()

    fun claim(id: Int): Boolean {
        // Takes the interface with this id, alternate setting 0, video class and subclass 2, then
        // claims it with force set so a kernel driver is detached; no connection or a failed claim
        // yields false.
        val found = (0 until device.interfaceCount)
            .map(device::getInterface)
            .firstOrNull {
                it.id == id && it.alternateSetting == 0 &&
                    it.interfaceClass == UsbConstants.USB_CLASS_VIDEO &&
                    it.interfaceSubclass == 2
            }?.takeIf { candidate ->
                val current = connection ?: return@takeIf false
                current.claimInterface(candidate, true)
            }
        if (found != null) {
            claimed = found
        }
        return found != null
    }

    fun closeDevice() {
        val current = connection ?: return
        // The claimed interface is released before the connection is closed; both references are
        // cleared so a second call returns at once.
        claimed?.let(current::releaseInterface)
        claimed = null
        current.close()
        connection = null
    }

    fun ready(width: Int, height: Int) {
        // Runs on the main thread; the first call answers result, and later calls only resize
        // because result is then null.
        main.post {
            if (!active()) {
                return@post
            }
            producer.setSize(width, height)
            this.width = width
            this.height = height
            result?.success(
                mapOf(
                    "texture" to producer.id(),
                    "width" to this.width,
                    "height" to this.height,
                ),
            )
            result = null
        }
    }

    fun frame(jpeg: ByteArray) {
        // Width stays 0 until ready's posted block has run, so frames arriving before that are
        // dropped.
        if (!active() || width == 0) {
            return
        }
        latest.set(jpeg)
        schedule()
    }

    fun run() {
        // The device is closed whatever happens; a null from streamNative reaches reportRunEnd as
        // a plain stop.
        val error = try {
            val current = checkNotNull(connection)
            streamNative(current.fileDescriptor, current.rawDescriptors)
        } catch (error: Exception) {
            error.message ?: "USB video failed"
        } catch (error: UnsatisfiedLinkError) {
            error.message ?: "USB video native support is missing"
        } finally {
            closeDevice()
        }
        main.post { reportRunEnd(error) }
    }

    fun stop() {
        // Only the first call proceeds; it fails any pending result with "hdmi_cancelled".
        if (!running.getAndSet(false)) {
            return
        }
        latest.set(null)
        result?.error("hdmi_cancelled", null, null)
        result = null
        // Let the renderer finish its queued work before the texture is released on the main thread.
        renderer.post { main.post { producer.release() } }
    }

    private fun schedule() {
        // Only the caller that flips queued from false to true posts a drain; concurrent calls see
        // true and return.
        if (queued.compareAndSet(false, true)) {
            renderer.post { drain() }
        }
    }

    fun drain() {
        try {
            val bytes = latest.getAndSet(null) ?: return
            if (active()) {
                render(bytes)
            }
        } finally {
            // Queued is cleared before latest is checked again, so a frame stored during render
            // still gets its own drain.
            queued.set(false)
            if (active() && latest.get() != null) {
                schedule()
            }
        }
    }

    private fun render(bytes: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
        ) ?: return
        // A RuntimeException from the surface skips this frame without publishing, and the bitmap
        // is recycled on every path.
        try {
            val surface = producer.surface
            if (!active() || !surface.isValid) {
                return
            }
            val canvas = surface.lockHardwareCanvas()
            try {
                // The whole frame is scaled to fill the canvas, with no letterboxing.
                destination.set(0, 0, canvas.width, canvas.height)
                canvas.drawBitmap(bitmap, null, destination, paint)
            } finally {
                surface.unlockCanvasAndPost(canvas)
            }
        } catch (_: RuntimeException) {
            return
        } finally {
            bitmap.recycle()
        }
        if (firstFrame) {
            firstFrame = false
            Log.i(TAG, "First USB video frame rendered (${bytes.size} bytes)")
        }
        val now = SystemClock.elapsedRealtime()
        // The screenshot request is taken only after a successful draw. Example: with publishes at
        // 0 ms, frames at 100 and 150 ms publish only at 150 ms unless a screenshot is pending.
        val screenshot = screenshotRequest.getAndSet(null)
        if (screenshot != null || now - lastPulse >= 140L) {
            lastPulse = now
            val snapshot = if (analyze) bytes else null
            main.post { publishFrame(snapshot, screenshot, bytes) }
        }
    }

    fun publishFrame(
        snapshot: ByteArray?,
        screenshot: Int?,
        bytes: ByteArray,
    ) {
        // This runs later on the main thread, so it checks again for a stop that came after the
        // post.
        if (!active()) {
            return
        }
        publish(
            this,
            mapOf(
                "token" to token,
                "width" to width,
                "height" to height,
                "jpeg" to snapshot,
                "screenshotRequest" to screenshot,
                "screenshot" to if (screenshot != null) bytes else null,
            ),
        )
    }

    fun reportRunEnd(error: String?) {
        // If the stream ended without stop(), the error goes to a still-pending result and a
        // "lost" map is published; either way stop() and finished run.
        if (active()) {
            val message = error ?: "USB video stream stopped"
            Log.w(TAG, message)
            result?.error("hdmi_input", message, null)
            result = null
            publish(this, mapOf("token" to token, "lost" to true))
        }
        stop()
        finished(this)
    }

    private external fun streamNative(fileDescriptor: Int, descriptors: ByteArray): String?

    companion object {
        private const val TAG = "HdmiUvc"

        init {
            // Without the library, streamNative fails in run() and the capture ends as lost.
            try {
                System.loadLibrary("planit_uvc")
            } catch (_: UnsatisfiedLinkError) {
            }
        }
    }
}
