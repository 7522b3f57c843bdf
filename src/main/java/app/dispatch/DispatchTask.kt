/*
 * Runs one deferred job on whatever thread executes it, choosing the job by the integer kind and
 * casting the untyped slots target, first, second and third to the types that job expects. Callers
 * must pair each kind with matching argument types, because a mismatch throws ClassCastException
 * only when run() executes. Any kind without its own branch is handled as an event-scheduling
 * request. Some jobs chain further work by posting: kind 20 posts a kind-21 DispatchTask to a
 * worker handler, kind 13 posts a RunnableTask to the camera handler, and kind 10 posts its
 * Flutter reply to the main looper.
 */
package app.dispatch

import app.device2.UsbCamera
import bridge.MainThreadResult
import callbacks.Condition
import camera.CaptureCallbackWrapper
import common.IoUtils
import delivery.ScheduleCallback
import events.EventContext
import events.EventRecord
import metadata.SessionMetadata
import model.WorkId
import persistence.MetadataStore
import pipeline.Callback
import pipeline.Pipeline
import pipeline.Request
import plugin.ResultWrapper
import scheduling.Scheduler
import scheduling.Schedulers
import sources.GeoJsonDataSource
import tasks.ReplyCallback
import transport.EventScheduler
import worker.DeferredTask
import worker.WorkConfiguration

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.media.ExifInterface
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Trace
import android.text.Html
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import androidx.work.impl.WorkDatabase

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.common.MapboxTracing
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxLogger
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.mapbox_maps.offline.OfflineController
import com.solriza.planitearth.PrivacyConsentActivity

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Date
import java.util.concurrent.Executor

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Runnable that performs one of several deferred tasks, chosen by [kind]. */
class DispatchTask(
    val target: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {
    /**
     * Does all its work synchronously in the branch for kind and returns nothing. Failures are
     * reported in one of two ways: some branches catch them and report through a callback, a
     * result or a log, and the rest let them propagate to the caller of run().
     */
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 pass a camera capture completion or failure straight to the callback
            // held inside the wrapper, with the three values in their original order.
            0 -> (target as CaptureCallbackWrapper).wrappedCallback.onCaptureCompleted(first as CameraCaptureSession, second as CaptureRequest, third as TotalCaptureResult)
            1 -> (target as CaptureCallbackWrapper).wrappedCallback.onCaptureFailed(first as CameraCaptureSession, second as CaptureRequest, third as CaptureFailure)
            // Kind 11 holds its MethodChannel.Result in first, not target, and sends second as the
            // error code and third as the message, with no details.
            11 -> (first as MethodChannel.Result).error(second as String, third as String?, null)
            12 -> {
                // The three refs hold endpoints found elsewhere. The in and out endpoints must be
                // set, because the `!!` throws if either is null. The interrupt endpoint is
                // optional and is reported as -1 when it is absent. maxPacketSize is taken from
                // the in endpoint only.
                val inEndpoint = first as Ref.ObjectRef<UsbEndpoint?>
                val outEndpoint = second as Ref.ObjectRef<UsbEndpoint?>
                val intEndpoint = third as Ref.ObjectRef<UsbEndpoint?>
                (target as MethodChannel.Result).success(mapOf("inEndpoint" to inEndpoint.element!!.endpointNumber, "outEndpoint" to outEndpoint.element!!.endpointNumber, "intEndpoint" to (intEndpoint.element?.endpointNumber ?: -1), "maxPacketSize" to inEndpoint.element!!.maxPacketSize))
            }
            13 -> {
                // Sends control transfers with a 2000 ms timeout each. controlTransfer returns a
                // negative value on failure, so reset carries the raw status of the first request.
                val conn = target as UsbDeviceConnection
                val iface = first as UsbInterface
                val camera = second as UsbCamera
                val result = third as MethodChannel.Result
                // Class-specific request to the interface, then CLEAR_FEATURE(ENDPOINT_HALT) on each endpoint
                val reset = conn.controlTransfer(0x21, 0x66, 0, iface.id, null, 0, 2000)
                // Counts only the endpoints that exist and whose clear request did not fail, so
                // the value ranges from 0 to 2. For example, with no out endpoint and a successful
                // clear on the in endpoint, cleared is 1.
                val cleared = Ref.IntRef()
                for (ep in listOf(camera.inEndpoint, camera.outEndpoint)) {
                    if (ep != null && conn.controlTransfer(0x02, 0x01, 0, ep.address, null, 0, 2000) >= 0) cleared.element++
                }
                Log.i("UsbCameraBridge", "resetDevice: reset=$reset cleared=${cleared.element}")
                // The reset status and the cleared count go to the camera's handler thread in a
                // RunnableTask of kind 5, together with the result, rather than being answered
                // from here.
                camera.handler.post(RunnableTask(reset, 5, result, cleared))
            }
            // Kinds 2 and 5 report an error through the wrapped result, passing third through as
            // the error details.
            2 -> (target as ResultWrapper).result.error(first as String, second as String?, third)
            // Kind 3 forwards the request, executor and callback to the pipeline unchanged.
            3 -> (target as Pipeline).submit(first as Request, second as Executor, third as Callback)
            4 -> {
                // Every scheduler in the list first cancels the work's spec id. Only after that is
                // the whole list handed to Schedulers.schedule, so each cancel is issued before
                // any new scheduling call.
                val schedulers = target as List<Scheduler>
                val workId = first as WorkId
                val configuration = second as WorkConfiguration
                val workDatabase = third as WorkDatabase
                for (scheduler in schedulers) {
                    scheduler.cancel(workId.workSpecId)
                }
                Schedulers.schedule(configuration, workDatabase, schedulers)
            }
            5 -> (target as MainThreadResult).result.error(first as String, second as String?, third)
            // Kind 6 forwards its four values unchanged to a static helper on OfflineController.
            6 -> OfflineController.d(target as Condition, first as Expected<*, *>, second as OfflineController, third as String)
            7 -> {
                val userMetadata = target as SessionMetadata
                val sessionId = first as String
                val keysAndValues = second as Map<String, String>
                val rolloutsState = third as List<*>
                // Each part of the session metadata is written only when it has content. The user
                // id is written only when its reference is non-null, and custom keys only when the
                // map is not empty.
                val metadata = userMetadata.store
                if (userMetadata.userId.reference != null) {
                    metadata.writeUserId(sessionId, userMetadata.userId.reference)
                }
                if (!keysAndValues.isEmpty()) {
                    metadata.writeKeys(sessionId, keysAndValues, false)
                }
                if (!rolloutsState.isEmpty()) {
                    // The rollouts state is stored in a per-session file named "rollouts-state".
                    // The file is resolved through the file store.
                    val rolloutsFile: File = metadata.fileStore.getSessionFile(sessionId, "rollouts-state")
                    if (rolloutsState.isEmpty()) {
                        MetadataStore.deleteFileWithReason(rolloutsFile, "Rollout state is empty for session: $sessionId")
                    } else {
                        var rolloutsWriter: BufferedWriter? = null
                        // The serialized text is written through a buffered UTF writer and
                        // flushed. If serializing or writing throws, the warning is logged and the
                        // file is deleted so that no partly written state stays behind. The
                        // finally block passes the writer to closeOrLog even when opening the
                        // stream failed and the writer is still null.
                        try {
                            val serializedRollouts: String = MetadataStore.serializeRollouts(rolloutsState)
                            rolloutsWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(rolloutsFile), MetadataStore.CHARSET))
                            rolloutsWriter.write(serializedRollouts)
                            rolloutsWriter.flush()
                        } catch (ex: Exception) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", ex)
                            MetadataStore.deleteFile(rolloutsFile)
                        } finally {
                            IoUtils.closeOrLog(rolloutsWriter, "Failed to close rollouts state file.")
                        }
                    }
                }
            }
            20 -> {
                val mapStyleManager = target as MapboxStyleManager
                val parameters = first as GeoJsonDataSource
                val dataId = second as String
                val data = third as GeoJSONSourceData
                // The tracing flag is read once, so that the begin and end of the trace section
                // always match. Because endSection sits in finally, the section is closed even
                // when the style call throws.
                val tracingEnabled = MapboxTracing.platformTracingEnabled
                if (tracingEnabled) {
                    Trace.beginSection("mbx: GeoJSONSource#setSourceData")
                }
                var expected: Expected<String, None>? = null
                var failure: Throwable? = null
                try {
                    expected = mapStyleManager.setStyleGeoJSONSourceData(parameters.sourceId, dataId, data)
                } catch (t: Throwable) {
                    failure = t
                } finally {
                    if (tracingEnabled) {
                        Trace.endSection()
                    }
                }
                // `&&` binds tighter than `||`, so this condition is true for an error result or
                // for a thrown call. For example, if the call throws, expected stays null, failure
                // is set, and the message uses failure.message.
                if (expected != null && expected.isError || failure != null) {
                    val error = JSONObject()
                    error.put("dataId", dataId)
                    error.put("message", "setStyleGeoJSONSourceData error: ${expected?.error ?: failure?.message}")

                    val errorJson = error.toString()
                    // The timestamp records when the failure was detected, not when kind 21 later
                    // runs on the worker handler.
                    val errorDate = Date()

                    MapboxLogger.logW("GeoJsonSource", "set GeoJSON data error: $errorJson")
                    // The error is not delivered here. It is reposted as a kind-21 task on the
                    // data source's worker handler, carrying the JSON text, the source and the
                    // timestamp.
                    parameters.workerHandler.value.post(DispatchTask(mapStyleManager, errorJson, parameters, errorDate, 21))
                }
            }
            21 -> {
                val mapStyleManager = target as MapboxStyleManager
                val error = first as String
                val parameters = second as GeoJsonDataSource
                val errorDate = third as Date

                // Builds a SOURCE-type loading error tied to the source id and the captured date.
                // Its fourth argument is null.
                mapStyleManager.mapLoadingErrorDelegate.sendMapLoadingError(
                    MapLoadingError(
                        MapLoadingErrorType.SOURCE,
                        error,
                        parameters.sourceId,
                        null,
                        errorDate
                    )
                )
            }
            // Kinds 14 through 19 each forward their four values unchanged to a static helper on
            // the named plugin or client class.
            18 -> WebViewClientProxyApi.WebViewClientImpl.i(target as WebViewClientProxyApi.WebViewClientImpl, first as WebView, second as WebResourceRequest, third as WebResourceError)
            19 -> WebViewClientProxyApi.WebViewClientImpl.k(target as WebViewClientProxyApi.WebViewClientImpl, first as WebView, second as WebResourceRequest, third as WebResourceResponse)
            14 -> FlutterFirebaseCorePlugin.k(target as FlutterFirebaseCorePlugin, first as GeneratedAndroidFirebaseCore.CoreFirebaseOptions, second as String, third as ReplyCallback)
            15 -> FlutterFirebaseCrashlyticsPlugin.i(target as FlutterFirebaseCrashlyticsPlugin, first as Map<String, Any?>, second as Handler, third as ReplyCallback)
            16 -> WebViewClientProxyApi.WebViewClientImpl.b(target as WebViewClientProxyApi.WebViewClientImpl, first as WebView, second as Message, third as Message?)
            17 -> WebViewClientProxyApi.WebViewClientImpl.n(target as WebViewClientProxyApi.WebViewClientImpl, first as WebView, second as SslErrorHandler, third as SslError)
            9  -> {
                val activity = target as PrivacyConsentActivity
                val termsUrl = first as String?
                val termsText = second as TextView
                val isAlreadyWebPage = third as Ref.BooleanRef

                // Stops before touching any view if the activity is finishing or already
                // destroyed.
                if (activity.isFinishing) return
                if (activity.isDestroyed) return
                // When no content arrived, a fallback string is shown, and the button below is
                // left in its current state.
                if (termsUrl == null) {
                    termsText.setText(activity.getString(2131755165))
                    return
                }

                // Show only the contents of <body> when the text is a whole HTML page
                var displayHtml = termsUrl
                // Takes the first body element, matched case-insensitively and lazily. `[\s\S]`
                // lets the match cross newlines. For example, "<html><BODY
                // class=x>Hi</BODY></html>" gives "Hi". Content without a body tag is shown whole.
                val bodyMatch = Regex("<body[^>]*>([\\s\\S]*?)</body>", RegexOption.IGNORE_CASE).find(termsUrl)
                val body = bodyMatch?.groupValues?.get(1)
                if (body != null) {
                    displayHtml = body
                }

                // When the flag is set, a bold warning paragraph is placed before the content.
                val warning = if (isAlreadyWebPage.element) {
                    "<p><strong>${activity.getString(2131755167)}</strong></p>"
                } else {
                    ""
                }

                termsText.text = Html.fromHtml(warning + displayHtml, Html.FROM_HTML_MODE_LEGACY)
                // The button is enabled only after the content has been rendered, and never on the
                // null path above.
                activity.findViewById<Button>(2131296587).isEnabled = true
            }
            10 -> (target as File).run {  // crops the source image to a centred square JPEG
                val src = this
                val tmp = first as File
                val dst = second as File
                val result = third as MethodChannel.Result
                try {
                    // checkNotNull turns an unreadable source, for which decodeFile returns null,
                    // into an exception caught below.
                    val full = checkNotNull(BitmapFactory.decodeFile(src.path))
                    // The square side is the shorter dimension, and the offsets centre the crop.
                    // For example, a 4000x3000 image gives a side of 3000 with offsets (500, 0).
                    val size = minOf(full.width, full.height)
                    val squared = Bitmap.createBitmap(full, (full.width - size) / 2, (full.height - size) / 2, size, size)
                    // The JPEG is written at quality 95 to the temporary file. check turns a false
                    // return from compress into an error.
                    FileOutputStream(tmp).use { check(squared.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
                    // createBitmap can return the source bitmap itself when the crop covers the
                    // whole image. The identity check stops the same bitmap from being recycled
                    // twice.
                    if (squared !== full) {
                        squared.recycle()
                    }
                    full.recycle()
                    // Copy the main EXIF tags from the source image
                    val oldExif = ExifInterface(src.path)
                    val newExif = ExifInterface(tmp.path)
                    val tags = arrayOf(
                        ExifInterface.TAG_DATETIME,
                        ExifInterface.TAG_MAKE,
                        ExifInterface.TAG_MODEL,
                        ExifInterface.TAG_EXPOSURE_TIME,
                        ExifInterface.TAG_F_NUMBER,
                        ExifInterface.TAG_ISO_SPEED_RATINGS,
                        ExifInterface.TAG_FOCAL_LENGTH
                    )
                    // Only tags present in the source are copied. Missing ones are skipped rather
                    // than written as null.
                    for (tag in tags) {
                        val value = oldExif.getAttribute(tag)
                        if (value != null) {
                            newExif.setAttribute(tag, value)
                        }
                    }
                    // Orientation is forced to normal on the output, whatever the source says, so
                    // viewers will not apply any further rotation to the new file.
                    newExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                    newExif.saveAttributes()

                    // The result file appears at dst only through this rename, after the JPEG and
                    // its EXIF are complete. A failed rename throws and takes the error path.
                    check(tmp.renameTo(dst))
                    // The Flutter reply is always posted to the main looper, both on success and
                    // on failure.
                    Handler(Looper.getMainLooper()).post {
                        result.success(dst.absolutePath)
                    }
                } catch (e: Throwable) {
                    // On any failure the temporary file is removed. The reply sends the exception
                    // message under the code "io_error".
                    tmp.delete()
                    Handler(Looper.getMainLooper()).post {
                        result.error("io_error", e.message, null)
                    }
                }
            }
            8 -> run {
                val buf = target as java.nio.ByteBuffer
                val channel = first as java.nio.channels.FileChannel
                val error = second as java.util.concurrent.atomic.AtomicReference<Throwable?>
                val pool = third as java.util.concurrent.ArrayBlockingQueue<java.nio.ByteBuffer>
                try {
                    // clear() resets the position to zero and the limit to the capacity. The loop
                    // then repeats channel.write until nothing remains, because one write may
                    // transfer only part of the buffer.
                    buf.clear()
                    while (buf.hasRemaining()) {
                        channel.write(buf)
                    }
                } catch (e: Exception) {
                    // Stores the exception only if no error was recorded yet, so the first error
                    // wins and later ones are dropped.
                    while (!error.compareAndSet(null, e) && error.get() == null) {}
                } finally {
                    // The buffer is returned to the pool whether the write succeeded or not. put
                    // blocks while the bounded pool is full.
                    buf.clear()
                    pool.put(buf)
                }
            }
            else -> {
                val scheduler = target as EventScheduler
                val context = first as EventContext
                val backendName = context.backendName
                val callback = second as ScheduleCallback
                val event = third as EventRecord
                val logger = EventScheduler.LOGGER
                try {
                    // An unknown backend name is reported to the callback as an
                    // IllegalArgumentException and is not thrown.
                    val backend = scheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        callback.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The backend decorates the event first. The decorated copy is then handed
                        // to the guard's critical section as a kind-11 DeferredTask, and success
                        // is signalled with a null argument only after that section returns.
                        val decoratedEvent = backend.decorate(event)
                        scheduler.guard.runCriticalSection(DeferredTask(scheduler, context, decoratedEvent, 11))
                        callback.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Any exception from the lookup, the decoration or the critical section is
                    // logged and passed to the callback instead of escaping run().
                    logger.warning("Error scheduling event " + e.message)
                    callback.onSchedule(e)
                }
            }
        }
    }
}
