/*
 * Packs one deferred action into a Runnable. kind selects the action, and the four untyped slots
 * source, buffer, callback and param carry its inputs, which run casts back to concrete types. The
 * actions include handing a USB packet to DirectUvcCapture, writing a pooled buffer to a
 * FileChannel, drawing a JPEG preview and replying over a Flutter MethodChannel, filling the
 * privacy consent text, centre-cropping a photo with EXIF copied over, and USB replies and resets.
 * A task must be built with the slot layout its kind expects, or run fails with a
 * ClassCastException.
 */
package com.solriza.planitearth

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.Surface
import android.widget.Button
import android.widget.TextView
import app.dispatch.RunnableDispatcher
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.min

class CameraTask : Runnable {
    /**
     * Kinds 0 to 6 have their own branches, and any other value falls through to the USB reset
     * branch.
     */
    val kind: Int
    val source: Any?
    val buffer: Any?
    val param: Any?
    val callback: Any?

    internal constructor(capture: DirectUvcCapture, packet: ByteArray, packetLength: Int?, activeTransfers: ByteArray) {
        // Kind 0 stores packetLength in param and activeTransfers in callback, matching the casts
        // in run.
        this.kind = 0
        this.source = capture
        this.buffer = packet
        this.callback = activeTransfers
        this.param = packetLength
    }

    constructor(task: MethodChannel.Result, surface: SurfaceFrameRenderer, renderer: Surface?, jpeg: ByteArray) {
        // Kind 2 holds the Flutter result, the JPEG bytes, the renderer and an optional Surface.
        this.kind = 2
        this.source = task
        this.buffer = jpeg
        this.callback = surface
        this.param = renderer
    }

    constructor(source: Any?, buffer: Any?, callback: Any?, param: Any?, kind: Int) {
        // General form for the remaining kinds. Callers must place each value in the slot that run
        // reads for that kind.
        this.kind = kind
        this.source = source
        this.buffer = buffer
        this.callback = callback
        this.param = param
    }

    override fun run() {
        when (kind) {
            0 -> {
                // Passes the packet, the Int from param and the bytes from callback to
                // publishFrame.
                val capture = source as DirectUvcCapture
                val packet = buffer as ByteArray
                val transferStatus = param as Int?
                val activeTransfers = callback as ByteArray
                capture.publishFrame(packet, transferStatus, activeTransfers)
            }
            1 -> {
                // This is the writer side of a buffer pool: the buffer is written to the channel
                // and then handed back to idle.
                val writeBuffer = source as ByteBuffer
                val recording = buffer as FileChannel
                val error = callback as AtomicReference<Exception?>
                val idle = param as ArrayBlockingQueue<ByteBuffer?>
                try {
                    // clear sets the position to 0 and the limit to capacity, so the loop writes
                    // the whole capacity. The loop repeats because one channel write may take
                    // fewer bytes than remain.
                    writeBuffer.clear()
                    while (writeBuffer.hasRemaining()) {
                        recording.write(writeBuffer)
                    }
                } catch (e: Exception) {
                    // Keeps only the first exception. The loop ends as soon as the set succeeds or
                    // an error is already stored.
                    while (!error.compareAndSet(null, e) && error.get() == null) {
                    }
                } finally {
                    writeBuffer.clear()
                    // Runs on failure too, so the pool does not lose the buffer. put blocks while
                    // the idle queue is full.
                    idle.put(writeBuffer)
                }
            }
            2 -> {
                val result = source as MethodChannel.Result
                val surfaceFrameRenderer = callback as SurfaceFrameRenderer
                val renderer = param as Surface?
                val jpeg = buffer as ByteArray
                try {
                    // A null Surface throws from !!, which the catch turns into a
                    // preview_texture_frame error reply.
                    result.success(surfaceFrameRenderer.drawJpeg(jpeg, renderer!!))
                } catch (e: RuntimeException) {
                    result.error("preview_texture_frame", e.toString(), null as Any?)
                }
            }
            3 -> {
                val activity = source as PrivacyConsentActivity
                val renderedHtml = buffer as String?
                val body = callback as TextView
                val content = param as Ref.BooleanRef
                run {
                    // Returns early when the activity is finishing or destroyed, so none of its
                    // views are touched.
                    if (activity.isFinishing() || activity.isDestroyed()) return@run
                    var html = renderedHtml
                    if (html == null) {
                        // On load failure, the accept button is left as it was.
                        body.setText(activity.getString(R.string.privacy_policy_load_failed))
                    } else {
                        // Keeps the inner content of the first body element, matched lazily and
                        // case-insensitively. If there is no match, the whole string is used.
                        val bodyRegex = Regex("<body[^>]*>([\\s\\S]*?)</body>", RegexOption.IGNORE_CASE)
                        html = bodyRegex.find(html)?.groupValues?.get(1) ?: html
                        // When the flag in content is set, a bold update notice is prepended.
                        val prefix = if (content.element) "<p><strong>${activity.getString(R.string.privacy_consent_optional_update_notice)}</strong></p>"
                        else ""
                        body.setText(Html.fromHtml(prefix + html, Html.FROM_HTML_MODE_LEGACY))
                        activity.findViewById<Button>(R.id.accept_button).setEnabled(true)
                    }
                }
            }
            4 -> {
                val silhouette = source as File
                val silhouetteOutlineDir = buffer as File
                val finalFile = callback as File
                val relativePath = param as MethodChannel.Result
                try {
                    val original = checkNotNull(BitmapFactory.decodeFile(silhouette.getPath()))
                    // Crops a centre square on the shorter side; for example, a 4000x3000 photo
                    // gives size 3000 with offsets (500, 0).
                    val size = min(original.getWidth(), original.getHeight())
                    val cropped = Bitmap.createBitmap(
                        original,
                        (original.getWidth() - size) / 2,
                        (original.getHeight() - size) / 2,
                        size,
                        size
                    )
                    // Writes the crop as JPEG at quality 95 to the temporary file. check turns a
                    // failed compress into an exception that reaches the catch.
                    FileOutputStream(silhouetteOutlineDir).use { output ->
                        val saved = cropped.compress(Bitmap.CompressFormat.JPEG, 95, output)
                        check(saved)
                    }
                    // createBitmap can return the source bitmap itself, so the crop is recycled
                    // separately only when it is a different object.
                    if (cropped !== original) {
                        cropped.recycle()
                    }
                    original.recycle()
                    val source = ExifInterface(silhouette.getPath())
                    val target = ExifInterface(silhouetteOutlineDir.getPath())
                    // These capture tags are copied when present in the source file, while
                    // orientation is explicitly set to normal.
                    val tags = arrayOf(
                        ExifInterface.TAG_DATETIME,
                        ExifInterface.TAG_MAKE,
                        ExifInterface.TAG_MODEL,
                        ExifInterface.TAG_EXPOSURE_TIME,
                        ExifInterface.TAG_F_NUMBER,
                        ExifInterface.TAG_ISO_SPEED_RATINGS,
                        ExifInterface.TAG_FOCAL_LENGTH
                    )
                    for (tag in tags) {
                        source.getAttribute(tag)?.let { target.setAttribute(tag, it) }
                    }
                    target.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                    target.saveAttributes()
                    // The rename to finalFile happens only after the EXIF write. A failed rename
                    // throws into the catch.
                    val moved = silhouetteOutlineDir.renameTo(finalFile)
                    check(moved)
                    // The Flutter reply is posted to the main looper.
                    Handler(Looper.getMainLooper())
                        .post(DeferredCallback(relativePath, finalFile, 12))
                } catch (e: Throwable) {
                    // Any failure deletes the temporary file and posts an error reply on the main
                    // looper.
                    silhouetteOutlineDir.delete()
                    Handler(Looper.getMainLooper()).post(
                        ErrorReplyTask(relativePath, e, 4)
                    )
                }
            }
            5 -> {
                val primaryStream = source as UsbCameraSession
                val error = buffer as MethodChannel.Result
                val illuminantIndex = callback as String
                val calibration = param as String
                // Replies with callback as the error code and param as the message.
                error.error(illuminantIndex, calibration, null)
            }
            6 -> {
                val session = source as MethodChannel.Result
                val connection = buffer as Ref.ObjectRef<UsbEndpoint>
                val contentLength = callback as Ref.ObjectRef<UsbEndpoint>
                val colorIndex = param as Ref.ObjectRef<UsbEndpoint?>
                // Reports endpoint numbers. The optional endpoint in param becomes -1 when absent,
                // and maxPacketSize comes from the endpoint in buffer.
                session.success(mapOf(
                    "inEndpoint" to connection.element.getEndpointNumber(),
                    "outEndpoint" to contentLength.element.getEndpointNumber(),
                    "intEndpoint" to (colorIndex.element?.getEndpointNumber() ?: -1),
                    "maxPacketSize" to connection.element.getMaxPacketSize()
                ))
            }
            else -> {
                // Sends a reset request to the interface and then clears halts on the bulk
                // endpoints, each request with a 2000 ms timeout.
                val connection = source as UsbDeviceConnection
                val videoInterface = buffer as UsbInterface
                val endpoint = callback as UsbCameraSession
                val messageComposerClass = param as MethodChannel.Result
                // Class-specific request addressed to the video interface
                val resetReply = connection.controlTransfer(33, 102, 0, videoInterface.getId(), null, 0, 2_000)
                // Counts clear requests that returned a non-negative value, which controlTransfer
                // uses for success. Null endpoints are skipped.
                val controlReply = Ref.IntRef()
                for (halted in listOf(endpoint.bulkInEndpoint, endpoint.bulkOutEndpoint)) {
                    // CLEAR_FEATURE(ENDPOINT_HALT) on each known endpoint
                    if (halted != null && connection.controlTransfer(2, 1, 0, halted.getAddress(), null, 0, 2_000) >= 0) {
                        controlReply.element++
                    }
                }
                Log.i("UsbCameraBridge", "resetDevice: reset=$resetReply cleared=${controlReply.element}")
                // Hands the reset result, the cleared count and the Flutter result to the main
                // handler for the reply.
                endpoint.mainHandler.post(RunnableDispatcher(resetReply, 2, messageComposerClass, controlReply))
            }
        }
    }
}
