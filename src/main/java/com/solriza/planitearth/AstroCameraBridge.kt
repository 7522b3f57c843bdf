/*
 * Routes Flutter MethodChannel calls for supported USB cameras to their handlers. Most calls are
 * wrapped in task objects and run one at a time on a single-thread background executor, which
 * reports each outcome through a DispatchRunnable. Post-processing runs on its own executor and
 * can be paused or cancelled through a CancelGate kept under its request id. A few calls answer at
 * once: device events, folder info, permission checks and battery state. The USB permission prompt
 * and the folder picker keep their pending Result in a field until another component answers it.
 * The companion object wraps the native SDK functions and turns their status codes into text.
 */
package com.solriza.planitearth

import app.bridge.PluginTask
import dispatch.DispatchRunnable
import storage.RecordingOutput
import com.solriza.planitearth.AsiPermissionReceiver
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.DocumentsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * MethodChannel bridge to the Flutter `astro_camera` plugin for ZWO ASI USB
 * cameras, driven through the native ASI SDK plus the Android
 * host-permission flow.
 */
class AstroCameraBridge(val activity: MainActivity) : MethodChannel.MethodCallHandler {
    /**
     * Nullable and public; nothing in this class assigns it.
     */
    @JvmField var channel: MethodChannel? = null

    /**
     * Volatile so that a write from one thread, such as closeCamera clearing it, is seen by the
     * executor threads; null means closeCamera has nothing to close.
     */
    @Volatile
    var cameraId: Int? = null

    /**
     * chooseRecordingDirectory refuses to run while this session has a recording; stopPreview
     * clears it.
     */
    var previewSession: AstroCameraState? = null
    var downloadWriter: RecordingWriter? = null
    var previewState: PreviewShape? = null
    var lastSelection: Pair<Int, Identity>? = null
    /**
     * stopPreview invokes this once with null and then clears it, together with applyLive and
     * liveControl.
     */
    var stopCallback: ((Any?) -> Any?)? = null
    var applyLive: ((Long, Int, Int) -> Any?)? = null
    var liveControl: (() -> Any?)? = null

    /**
     * Holds the Result of a permission request still waiting for its broadcast.
     */
    var permissionResult: MethodChannel.Result? = null
    /**
     * Non-null while the folder picker is open; a second chooseRecordingDirectory call then gets
     * "busy".
     */
    var folderResult: MethodChannel.Result? = null

    /**
     * One thread, so queued tasks run in the order they were queued: a previewStop sent after a
     * previewStart runs after that start has finished.
     */
    val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Raised by every previewStart and previewStop; the start task is given the value it raised
     * the counter to.
     */
    val previewGeneration = AtomicLong()
    /**
     * Kept apart from backgroundExecutor so a long post-processing job does not hold up camera
     * calls queued behind it.
     */
    val postProcessExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Keyed by the requestId of a post-processing call, so controlSerPostProcessing can reach the
     * gate of a running job.
     */
    val pendingCalls = ConcurrentHashMap<String, CancelGate>()
    val firmwareSentAt = ConcurrentHashMap<String, Long>()
    val mainHandler = Handler(Looper.getMainLooper())
    val recordingIndex = LinkedHashMap<Any?, Any?>()
    /**
     * Always read and copied while holding its own lock.
     */
    val deviceEvents = ArrayDeque<Map<String, String>>()
    val permissionReceiver = AsiPermissionReceiver(this)
    val usbReceiver = ChannelPoller(this)

    /**
     * Dispatches on the method name; every branch either answers result itself or hands it to a
     * task that answers it, and unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkRecordingStorage" -> runTask(result, AstroCameraOperation(this, 8))
            "catalogueBaselineInstall" -> runTask(result, CatalogueTask(call, 0))
            "directProbe" -> runTask(result, AstroCameraCall(this, call, 7))
            "downloadedSerAbort" -> runTask(result, AstroCameraOperation(this, 1))
            "downloadedSerFrame" -> runTask(result, AstroCameraCall(this, call, 12))
            "downloadedSerStart" -> runTask(result, AstroCameraCall(this, call, 11))
            "previewApply" -> runTask(result, AstroCameraCall(this, call, 8))
            "previewStart" -> {
                // If the counter is 4, this start gets 5; a later previewStop raises it to 6, so a
                // start still holding 5 no longer matches the current value.
                val generation = synchronized(previewGeneration) { previewGeneration.incrementAndGet() }
                runTask(result, CameraStartTask(this, call, generation))
            }

            "catalogueInstall" -> runTask(result, CatalogueTask(call, 1))
            "deviceEvents" -> {
                // The copy is made under the lock so the list sent to Flutter cannot change while
                // it is being encoded.
                val events = synchronized(deviceEvents) { deviceEvents.toList() }
                result.success(events)
            }

            "previewStop" -> {
                // Raised here, on the calling thread, before the stop task is queued, so a start
                // task that is already queued or running sees a newer value straight away.
                synchronized(previewGeneration) { previewGeneration.incrementAndGet() }
                runTask(result, AstroCameraOperation(this, 4))
            }

            "previewReadings" -> runTask(result, AstroCameraOperation(this, 5))
            "previewSetReplayBuffer" -> runTask(result, AstroCameraCall(this, call, 0))
            "record" -> runTask(result, AstroCameraCall(this, call, 5))
            "readRecording" -> runTask(result, AstroCameraCall(this, call, 4))
            "downloadedSerStop" -> runTask(result, AstroCameraOperation(this, 0))
            "frameSample" -> runTask(result, AstroCameraOperation(this, 2))
            "recordingDirectory" -> result.success(RecordingStorage.currentFolderInfo(activity))
            "chooseRecordingDirectory" -> {
                // The folder cannot be changed while the current preview session has an active
                // recording.
                val session = previewSession
                if (session != null && session.recording != null) {
                    result.error("recording", "Stop the recording before changing its folder", null)
                    return
                }
                if (folderResult != null) {
                    result.error("busy", "A recording folder is already being chosen", null)
                    return
                }
                // Stored before the picker opens, so the activity's result handling can answer it
                // later.
                folderResult = result
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                // read, write, persistable and prefix URI grants
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                )
                // EXTRA_INITIAL_URI only exists from API 26; when a tree is already chosen, the
                // picker opens at that folder.
                if (Build.VERSION.SDK_INT >= 26) {
                    val uri = RecordingStorage.treeUri(activity)
                    if (uri != null) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
                    }
                }
                // startActivityForResult throws when no app can handle the intent; folderResult is
                // then cleared so later calls are not refused as busy.
                val error = runCatching { activity.startActivityForResult(intent, 23058) }.exceptionOrNull()
                if (error != null) {
                    folderResult = null
                    result.error("no_picker", "No folder picker is available", error.message)
                }
            }

            "previewRecordStop" -> runTask(result, AstroCameraOperation(this, 7))
            "close" -> runTask(result, AstroCameraOperation(this, 3))
            "probe" -> runTask(result, AstroCameraOperation(this, 6))
            "controlSerPostProcessing" -> {
                // A missing or unknown requestId gives a null gate; the action is then ignored and
                // Flutter receives false.
                val key = call.argument<String>("requestId")
                val gate = key?.let { pendingCalls[it] }
                when (call.argument<String>("action")) {
                    "paused" -> gate?.setWaiting(true)
                    "running" -> gate?.setWaiting(false)
                    "cancelled" -> gate?.cancel()
                }
                result.success(gate != null)
            }

            "hasPermission" -> {
                // Returns false when no supported camera is attached and true if any attached one
                // is already granted.
                val cameras = findCameras()
                result.success(cameras.any { usbManager().hasPermission(it) })
            }

            "powerState" -> result.success(batteryState())
            "writeSidecar" -> runTask(result, AstroCameraCall(this, call, 2))
            "capture" -> runTask(result, AstroCameraCall(this, call, 1))
            "requestPermission" -> {
                // Only the first supported device is considered, and it is asked for permission
                // only when it does not already have it.
                val device = findCameras().firstOrNull()
                if (device == null) {
                    result.success(false)
                } else if (usbManager().hasPermission(device)) {
                    result.success(true)
                } else {
                    permissionResult = result
                    // The broadcast intent is limited to this app's package; with request code 0
                    // and FLAG_UPDATE_CURRENT, every request reuses one PendingIntent.
                    usbManager().requestPermission(
                        device,
                        PendingIntent.getBroadcast(
                            activity,
                            0,
                            Intent("com.solriza.planitearth.ASI_CAMERA_PERMISSION").setPackage(activity.getPackageName()),
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
            }

            "postProcessSerRecording", "postProcessAirplaneRecording" -> {
                // Both method names take the same path. The gate is registered before the job is
                // queued, so a pause or cancel can arrive as soon as this returns. A call without
                // a requestId still runs but cannot be controlled.
                val key = call.argument<String>("requestId")
                val gate = CancelGate()
                if (key != null) pendingCalls[key] = gate
                postProcessExecutor.execute(PluginTask(this, key, call, gate, result, 1))
            }

            "revealRecording" -> runTask(result, AstroCameraCall(call, this, 3))
            "previewRecordStart" -> runTask(result, AstroCameraCall(this, call, 9))
            "streamProbe" -> runTask(result, AstroCameraCall(this, call, 6))
            "writeDownloadedImage" -> runTask(result, AstroCameraCall(call, this, 10))
            else -> result.notImplemented()
        }
    }

    /**
     * Keeps only devices whose vendor and product pair CameraProfiles reports as supported.
     */
    fun findCameras(): List<UsbDevice> =
        usbManager().deviceList.values.filter { CameraProfiles.isSupported(it.vendorId, it.productId) }

    /**
     * The id is cleared before closing, so a second call returns at once. The native close runs
     * only once the library is loaded, and its status code and any throwable are discarded.
     */
    fun closeCamera() {
        val id = cameraId ?: return
        cameraId = null
        runCatching {
            if (nativeLoaded) {
                nativeCloseRaw(id)
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun openOutput(name: String, subfolder: String?): RecordingOutput {
        // A FileNotFoundException from RecordingStorage.open goes straight to the caller; a
        // warning from the output is only shown, on the main thread.
        val output = RecordingStorage.open(activity, name, subfolder)
        val warning = output.warning as String?
        if (warning != null) {
            mainHandler.post(DispatchRunnable(this, warning, output, 25))
        }
        return output
    }

    fun usbManager(): UsbManager =
        activity.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Runs [task] on the background executor and reports its outcome to [result]. */
    fun runTask(result: MethodChannel.Result, task: () -> Any?) {
        val runnable = DispatchRunnable(task, this, result, 24)
        backgroundExecutor.execute(runnable)
    }

    fun batteryState(): Map<String, Any?> {
        // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
        // without registering anything; if that fails, the intent is null and every reading below
        // uses its default.
        val intent = runCatching {
            activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val temp = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
        val thermal =
            if (Build.VERSION.SDK_INT >= 29) {
                // currentThermalStatus exists only from API 29; older releases, or a failed
                // lookup, report -1.
                runCatching {
                    (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
                }.getOrDefault(-1)
            } else {
                -1
            }
        // Level 45 on scale 50 gives 90; integer division truncates, so 33 of 70 gives 47. A
        // missing level or a scale of 0 gives -1 instead of dividing.
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
        val statusText = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "notCharging"
            else -> "unknown"
        }
        val pluggedText = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> "ac"
            BatteryManager.BATTERY_PLUGGED_USB -> "usb"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
            0 -> "none"
            else -> "other"
        }
        // The temperature extra is in tenths of a degree Celsius, so 312 becomes 31.2; any
        // negative value, including the -1 default, becomes null.
        return mapOf(
            "percent" to percent,
            "status" to statusText,
            "plugged" to pluggedText,
            "batteryC" to if (temp >= 0) temp / 10.0 else null,
            "thermalStatus" to thermal,
        )
    }

    /**
     * Marks the session finished and stops its loop, then cancels the exposure so a blocked
     * capture can return. It then waits up to 2 s for the thread and drops the reference even if
     * the thread is still running. With no session, it only clears the live hooks and fires
     * stopCallback.
     */
    fun stopPreview() {
        val session = previewSession
        if (session != null) {
            session.finished.set(true)
            session.running.set(false)
            session.frameSource.cancelExposure()
            session.thread?.join(2000L)
            session.thread = null
        }
        previewSession = null
        previewState = null
        applyLive = null
        liveControl = null
        stopCallback?.invoke(null)
        stopCallback = null
    }

    /**
     * Flutter channel messages must be sent on the platform thread, so the payload is posted to
     * the main looper rather than sent from the calling thread.
     */
    fun postProgress(frames: Int, requested: Int, elapsedMs: Long) {
        val payload = mapOf(
            "frames" to frames,
            "requested" to requested,
            "elapsedMs" to elapsedMs,
        )
        mainHandler.post(ChannelEventNotifier(this, payload, 0))
    }

    companion object {
        /**
         * Only closeCamera in this class checks this flag; the other helpers call native code
         * without checking it.
         */
        @JvmField
        var nativeLoaded: Boolean = false

        @JvmStatic
        fun isAvailable(): Boolean = nativeAvailableRaw()

        @JvmStatic
        fun getControl(cameraId: Int, controlType: Int): Long = nativeGetControlRaw(cameraId, controlType)

        /**
         * The wrapper takes the wait before the buffer, while the native call takes the buffer
         * first; snap reorders its arguments the same way.
         */
        @JvmStatic
        fun readVideoFrame(cameraId: Int, waitMs: Int, buffer: ByteArray): Int = nativeGetFrameRaw(cameraId, buffer, waitMs)

        @JvmStatic
        fun readRoi(cameraId: Int): IntArray = nativeGetRoiRaw(cameraId)

        @JvmStatic
        fun openCamera(cameraId: Int): Int = nativeOpenRaw(cameraId)

        @JvmStatic
        fun sdkVersion(): String = nativeSdkVersionRaw()

        /**
         * The fourth native argument is always false here.
         */
        @JvmStatic
        fun setControl(cameraId: Int, controlType: Int, value: Long): Int =
            nativeSetControlRaw(cameraId, controlType, value, false)

        /** Sets the ROI with image type 0. */
        @JvmStatic
        fun setRoi(cameraId: Int, width: Int, height: Int, bin: Int): Int =
            nativeSetRoiRaw(cameraId, width, height, bin, 0)

        @JvmStatic
        fun snapDirect(cameraId: Int, buffer: ByteBuffer, length: Int, exposureUs: Long, stats: LongArray): Int =
            nativeSnapDirectRaw(cameraId, buffer, length, exposureUs, stats)

        @JvmStatic
        fun snap(cameraId: Int, timeoutMs: Int, buffer: ByteArray): Int = nativeSnapRaw(cameraId, buffer, timeoutMs)

        @JvmStatic
        fun startVideo(cameraId: Int): Int = nativeStartVideoRaw(cameraId)

        @JvmStatic
        fun stopVideo(cameraId: Int): Int = nativeStopVideoRaw(cameraId)

        /**
         * Codes with no entry fall through to the generic text, so 7 becomes "error 7".
         */
        @JvmStatic
        fun errorText(code: Int): String = when (code) {
            1000 -> "the ASI SDK is not installed"
            0 -> "ok"
            1 -> "invalid index"
            2 -> "invalid id"
            3 -> "invalid control type"
            4 -> "camera closed"
            5 -> "camera removed"
            6 -> "invalid path"
            8 -> "invalid size"
            9 -> "invalid image type"
            10 -> "out of boundary"
            11 -> "timeout"
            12 -> "invalid sequence"
            13 -> "buffer too small"
            14 -> "video mode active"
            15 -> "exposure in progress"
            16 -> "general error"
            17 -> "invalid mode"
            else -> "error $code"
        }

        /** Encodes an 8-bit grayscale frame as an opaque PNG. */
        @JvmStatic
        fun encodePng(width: Int, height: Int, pixels: ByteArray): ByteArray {
            // pixels must hold at least width × height bytes, one byte per pixel, row by row; a
            // shorter array throws.
            val count = width * height
            val argb = IntArray(count)
            for (index in 0 until count) {
                // Masked to 0..255 so bytes above 127 do not sign-extend.
                val gray = pixels[index].toInt() and 0xff
                // The gray value is copied into red, green and blue under full alpha: 0x80 becomes
                // 0xFF808080.
                argb[index] = gray or ((gray shl 16) or 0xff000000.toInt() or (gray shl 8))
            }
            val bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect. The bitmap is recycled once
            // its bytes have been written to the stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            bitmap.recycle()
            return stream.toByteArray()
        }

        @JvmStatic
        fun cameraInfo(device: UsbDevice): Identity {
            val vendorId = device.vendorId
            val productId = device.productId
            // reading the serial number can throw without USB permission
            val serial = runCatching {
                // A blank serial becomes null, as does any failure to read it.
                device.serialNumber?.trim()?.toString()?.takeIf { it.isNotEmpty() }
            }.getOrNull()
            return Identity(vendorId, productId, serial)
        }

        /**
         * These external functions are bound through JNI; calling any of them before the native
         * library is loaded throws UnsatisfiedLinkError.
         */
        @JvmStatic
        private external fun nativeAvailableRaw(): Boolean

        @JvmStatic
        private external fun nativeCloseRaw(p0: Int): Int

        @JvmStatic
        private external fun nativeGetControlRaw(p0: Int, p1: Int): Long

        @JvmStatic
        private external fun nativeGetFrameRaw(p0: Int, p1: ByteArray, p2: Int): Int

        @JvmStatic
        private external fun nativeGetRoiRaw(p0: Int): IntArray

        @JvmStatic
        private external fun nativeOpenRaw(p0: Int): Int

        @JvmStatic
        private external fun nativeSdkVersionRaw(): String

        @JvmStatic
        private external fun nativeSetControlRaw(p0: Int, p1: Int, p2: Long, p3: Boolean): Int

        @JvmStatic
        private external fun nativeSetRoiRaw(p0: Int, p1: Int, p2: Int, p3: Int, p4: Int): Int

        @JvmStatic
        private external fun nativeSnapDirectRaw(p0: Int, p1: ByteBuffer, p2: Int, p3: Long, p4: LongArray): Int

        @JvmStatic
        private external fun nativeSnapRaw(p0: Int, p1: ByteArray, p2: Int): Int

        @JvmStatic
        private external fun nativeStartVideoRaw(p0: Int): Int

        @JvmStatic
        private external fun nativeStopVideoRaw(p0: Int): Int
    }
}
