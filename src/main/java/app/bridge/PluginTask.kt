/*
 * Runnable whose five untyped slots are cast back according to kind when it runs. Kind 0 runs a
 * traced action and records success or failure, kind 1 calls ExposureCalculator.exportCapture with
 * the method call's arguments, kind 2 copies a file into shared media storage, kind 3 writes bytes
 * over USB, and the remaining kinds forward WebView callbacks. The secondary constructors fix the
 * slot order for kinds 2, 4 and 5. The other kinds go through the primary constructor, so callers
 * must put each value in the slot that run casts it from. Channel replies are posted to a
 * main-thread Handler rather than sent from the running thread.
 */
package app.bridge

import android.content.ContentValues
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.provider.MediaStore
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import com.mapbox.common.f_2
import androidx.work.Operation
import androidx.work.impl.utils.futures.SettableFuture
import com.solriza.planitearth.AstroCameraBridge
import com.solriza.planitearth.CancelGate
import com.solriza.planitearth.DeferredCallback
import com.solriza.planitearth.DispatchLambda
import com.solriza.planitearth.ErrorReplyTask
import com.solriza.planitearth.ExposureCalculator
import com.solriza.planitearth.MainActivity
import com.solriza.planitearth.ResultReplyTask
import com.solriza.planitearth.SerialPortController
import com.solriza.planitearth.BackgroundTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref

/** Runnable that carries out one of several posted tasks, selected by [kind]. */
class PluginTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val kind: Int,
) : Runnable {

    /** Copies an app-owned file into shared media storage (kind 2). */
    constructor(
        sourcePath: String?,
        activity: MainActivity,
        name: String?,
        mimeType: String,
        result: MethodChannel.Result,
    ) : this(activity, sourcePath, name, mimeType, result, 2)

    /** Forwards an HTTP auth request callback (kind 5). */
    constructor(
        impl: WebViewClientProxyApi.WebViewClientImpl, view: WebView,
        handler: HttpAuthHandler, host: String?, realm: String?,
    ) : this(impl, host, view, handler, realm, 5)

    /** Forwards a login request callback (kind 4). */
    constructor(
        impl: WebViewClientProxyApi.WebViewClientImpl, view: WebView,
        realm: String?, account: String?, args: String?,
    ) : this(impl, realm, view, account, args, 4)

    override fun run() {
        // Any kind other than 0 to 4 falls through to else, which is where kind 5 lands.
        when (kind) {
            0 -> {
                val key = second as String
                val action = third as Function0<*>
                val liveData = fourth as MutableLiveData<Operation.State>
                val callback = fifth as SettableFuture<Operation.State.SUCCESS>
                // Tracing state is read once, so endSection runs only when beginSection did, even
                // if tracing is toggled in between.
                val traceActive = Trace.isEnabled()
                try {
                    if (traceActive) {
                        Trace.beginSection(key)
                    }
                    try {
                        // The LiveData and the future always receive the same outcome; postValue,
                        // unlike setValue, may be called from any thread.
                        action()
                        val output = Operation.SUCCESS
                        liveData.postValue(output)
                        callback.set(output)
                    } catch (failure: Throwable) {
                        // A throw from action is reported rather than rethrown. Observers see a
                        // FAILURE state and the future completes exceptionally.
                        liveData.postValue(Operation.State.FAILURE(failure))
                        callback.setException(failure)
                    }
                } finally {
                    if (traceActive) {
                        Trace.endSection()
                    }
                }
            }
            1 -> {
                val bridge = first as AstroCameraBridge
                // The bridge's handler, to which both reply paths below post.
                val handler = bridge.mainHandler
                val id = second as String?
                val call = third as MethodCall
                val cancel = fourth as CancelGate
                val securedDownloadResult = fifth as MethodChannel.Result
                val output = runCatching {
                    val activity = bridge.activity
                    val uri = call.argument<String>("uri")
                    val path = call.argument<String>("path")
                    val name = call.argument<String>("name")
                    // Comparing against TRUE turns a missing or non-Boolean argument into false
                    // instead of throwing.
                    val colorizeMonoSun = call.argument<Any?>("colorizeMonoSun") == java.lang.Boolean.TRUE
                    // An absent solarTarget falls back to the colorizeMonoSun flag. For example,
                    // no solarTarget with colorizeMonoSun=true gives true.
                    val solarTarget = call.argument<Boolean>("solarTarget") ?: (call.argument<Any?>("colorizeMonoSun") == java.lang.Boolean.TRUE)
                    // Both export formats default to on when their argument is missing.
                    val exportSer = call.argument<Boolean>("exportSer") ?: true
                    val exportAvi = call.argument<Boolean>("exportAvi") ?: true
                    val createTrailComposite = call.argument<Any?>("createTrailComposite") == java.lang.Boolean.TRUE
                    val subject = call.argument<String>("subject") ?: "airplane"
                    val mirroring = call.argument<String>("mirroring") ?: "none"
                    // Left nullable; a missing value is passed through as null.
                    val minimumObjectPixels = call.argument<Int>("minimumObjectPixels")
                    val alignOnDisc = call.argument<Any?>("alignOnDisc") == java.lang.Boolean.TRUE

                    // Receives the call id through a DispatchLambda and the CancelGate given to
                    // this task; anything thrown here is captured by runCatching.
                    val details = ExposureCalculator.exportCapture(activity, uri, path, name, colorizeMonoSun,
                    solarTarget,
                    exportSer,
                    exportAvi,
                    createTrailComposite,
                    subject,
                    mirroring,
                    minimumObjectPixels,
                    alignOnDisc,
                        DispatchLambda(id, bridge, 0), cancel)

                    (details
                        ?.let { outcome -> mapOf("detectedFirst" to outcome.firstDetected, "detectedLast" to outcome.lastDetected, "savedFirst" to outcome.firstSaved, "savedLast" to outcome.lastSaved, "serPath" to outcome.serPath, "serUri" to outcome.serUri, "aviPath" to outcome.aviPath, "aviUri" to outcome.aviUri, "aviError" to outcome.aviError, "compositePath" to outcome.compositePath, "compositeUri" to outcome.compositeUri, "compositeError" to outcome.compositeError) })
                }
                // The pending entry is removed whether the export succeeded or failed, but only
                // when an id was supplied.
                if (id != null) {
                    bridge.pendingCalls.remove(id)
                }
                // A null outcome from exportCapture yields a null map, which is still posted as a
                // success.
                output.onSuccess { map ->
                    handler.post(ResultReplyTask(securedDownloadResult, map, 1))
                }
                // Success and failure are exclusive, so exactly one reply is posted.
                val error = output.exceptionOrNull()
                if (error != null) {
                    handler.post(ErrorReplyTask(securedDownloadResult, error))
                }
            }
            2 -> {
                val sourcePath = second as String?
                val activity = first as MainActivity
                val name = third as String?
                val mimeType = fourth as String
                val result = fifth as MethodChannel.Result
                // Replies go through the main looper, since Flutter channel results are expected
                // on the platform thread.
                val mainHandler = Handler(Looper.getMainLooper())
                try {
                    // RELATIVE_PATH, IS_PENDING and the external_primary volume name need API 29,
                    // so older devices get an error reply.
                    if (Build.VERSION.SDK_INT < 29) {
                        throw IllegalStateException("Media export requires Android 10")
                    }

                    // Canonicalising resolves .. segments and symlinks before the containment
                    // check. A null path throws here and becomes an error reply.
                    val sourceFile = File(requireNotNull(sourcePath)).canonicalFile
                    // listOfNotNull drops the external files directory when getExternalFilesDir
                    // returns null.
                    val allowedRoots =
                        listOfNotNull(
                            (activity.filesDir), activity.cacheDir, File(activity.dataDir, "app_flutter"),
                            activity.getExternalFilesDir(null))
                    // The source must lie inside one of the app's own directories.
                    val insideAllowedRoot =
                        allowedRoots.any {
                            // The trailing separator stops sibling prefixes from matching. With
                            // root /x/files, /x/files2/a fails while /x/files/a passes, and the
                            // root itself never passes.
                            sourceFile.path.startsWith(
                                "${it.canonicalPath}${File.separator}",
                                false
                            )
                        }
                    if (!insideAllowedRoot) {
                        throw IllegalStateException("Source must be an app-owned downloaded file")
                    }
                    // Directories, missing files and empty files are all rejected.
                    if (!sourceFile.isFile || sourceFile.length() <= 0L) {
                        throw IllegalStateException("Check failed.")
                    }
                    // Only the last path segment of name is kept, so any directory parts in it are
                    // discarded.
                    val displayName = File(requireNotNull(name)).name
                    val isVideo = mimeType.startsWith("video/", false)
                    val isImage = mimeType.startsWith("image/", false)
                    // Video and image MIME types pick their own media collections; every other
                    // type uses the fallback collection.
                    val collection =
                        (if (isVideo) MediaStore.Video.Media.getContentUri("external_primary") else if (isImage) MediaStore.Images.Media.getContentUri("external_primary") else f_2.f())
                    val contentValues =
                        ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                            // By type, the file goes under Movies, Pictures or Download, inside a
                            // fixed app subfolder.
                            put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                "${if (isVideo) Environment.DIRECTORY_MOVIES else if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS}/ExampleApp/Seestar"
                            )
                            // IS_PENDING=1 keeps the new entry hidden from other apps until the
                            // copy finishes.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                    val resolver = activity.contentResolver
                    // A null insert result throws before any row exists, so the inner cleanup is
                    // not reached.
                    val uri = resolver.insert(collection, contentValues) ?: throw IllegalStateException("Required value was null.")
                    try {
                        // use closes both streams even on failure, and the output stream is closed
                        // before the entry is published.
                        FileInputStream(sourceFile).use { input ->
                            (resolver.openOutputStream(uri) ?: throw IllegalStateException("Required value was null.")).use { output ->
                                input.copyTo(output)
                            }
                        }
                        contentValues.clear()
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        // Clearing IS_PENDING publishes the entry. Any count other than one
                        // updated row is a failure and triggers the delete below.
                        if (resolver.update(uri, contentValues, null, null) != 1) {
                            throw IllegalStateException("Check failed.")
                        }
                        mainHandler.post(
                            DeferredCallback(result, uri, 11))
                    } catch (throwable: Throwable) {
                        // Drop the half-written entry before reporting the failure.
                        resolver.delete(uri, null, null)
                        // Rethrown so the outer catch sends the error reply after cleanup.
                        throw throwable
                    }
                } catch (throwable: Throwable) {
                    // Every failure, including the API-level and path checks, ends in exactly one
                    // error reply on the main thread.
                    mainHandler.post(ErrorReplyTask(result, throwable, 3))
                }
            }
            3 -> {
                val outbound = first as ByteArray
                val connection = second as UsbDeviceConnection
                val endpoint = third as UsbEndpoint
                val controller = fourth as SerialPortController
                val operation = fifth as MethodChannel.Result
                // Boxed so the last transfer result can be handed to the reply task after the
                // loop.
                val lastChunk = Ref.IntRef()
                var offset = 0
                // bulkTransfer may send fewer bytes than asked, so it is repeated from offset. For
                // 100 bytes, returns of 64 and then 36 finish at offset 100.
                while (offset < outbound.size) {
                    val transferred =
                        try {
                            // Blocking, up to 2 s. -1 = error/timeout.
                            connection.bulkTransfer(endpoint, outbound, offset, outbound.size - offset, 2000)
                        } catch (e: Exception) {
                            Log.w("ExampleAppUsbSerial", "tx threw: ${e.message}")
                            -1
                        }
                    lastChunk.element = transferred
                    // Zero ends the loop as well as negatives, so a stalled endpoint cannot spin
                    // forever. With returns of 64 and then -1, offset stays at 64.
                    if (transferred <= 0) break
                    offset += transferred
                }
                // offset equals size only when every byte was sent. An empty array counts as sent,
                // with no transfer attempted.
                if (offset == outbound.size) {
                    Log.i("ExampleAppUsbSerial", "tx $offset B: ${String(outbound, Charsets.UTF_8)}")
                } else {
                    Log.w(
                        "ExampleAppUsbSerial",
                        "tx FAILED $offset/${outbound.size} B (last=${lastChunk.element}): ${String(
                            outbound,
                            Charsets.UTF_8
                        )}"
                    )
                }
                // The reply is built on the controller's main handler from the sent count, the
                // buffer, the result and the last chunk result.
                controller.mainHandler.post(BackgroundTask(offset, outbound, operation, controller, lastChunk))
            }
            4 -> {
                // Slots are read back in the order the kind-4 constructor stored them: the view
                // from third and the realm from second.
                WebViewClientProxyApi.WebViewClientImpl.v(
                    first as WebViewClientProxyApi.WebViewClientImpl, third as WebView, second as String?,
                    fourth as String?, fifth as String?
                )
            }
            else -> {
                // The kind-5 constructor stored the host in second and the handler in fourth, so
                // these casts mirror it.
                WebViewClientProxyApi.WebViewClientImpl.l(
                    first as WebViewClientProxyApi.WebViewClientImpl, third as WebView, fourth as HttpAuthHandler,
                    second as String?, fifth as String?
                )
            }
        }
    }
}
