/*
 * Drives an external video input for Flutter, either a camera2 device or a USB video device handed
 * to UvcDeviceManager, and exposes it through a method channel and a frame event channel. At most
 * one CameraSession2 is held in session. openInput always tears the previous session down first
 * and installs the new one before the camera opens. Teardown runs through stopSession, and
 * reportSessionLost acts only on the current session. Image callbacks run on the camera
 * HandlerThread, while camera state callbacks use the main-looper handler.
 */
package com.solriza.planitearth

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface

import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import kotlin.math.abs

class CameraController(
    val activity: MainActivity,
    messenger: BinaryMessenger,
    val renderer: FlutterRenderer,
) {
    val cameraManager = activity.getSystemService(CameraManager::class.java)
    val methodChannel = MethodChannel(messenger, "planit/hdmi_monitor")
    val eventChannel = EventChannel(messenger, "planit/hdmi_monitor/frames")
    val handler = Handler(Looper.getMainLooper())
    /**
     * Started at construction so cameraHandler can be built on its looper at once.
     */
    val cameraThread = HandlerThread("HdmiMonitorSamples").apply { start() }
    val cameraHandler = Handler(cameraThread.looper)
    internal val usbMonitor: UvcDeviceManager = UvcDeviceManager(
        activity,
        renderer,
        CallbackDispatcher(this, 5)
    )
    var session: CameraSession2? = null
    var eventSink: EventChannel.EventSink? = null

    init {
        eventChannel.setStreamHandler(FrameStreamHandler(this))
        methodChannel.setMethodCallHandler(HdmiMonitorMethodHandler(this, 0))
    }

    fun stopSession() {
        // Any waiting USB permission request is cancelled even when no camera session exists.
        usbMonitor.cancelRequest(null)
        val current = session ?: return
        // Clearing session first makes reportSessionLost ignore this session if a callback reports
        // it during the closes below.
        session = null
        current.paused = true
        // A call still waiting for the open to finish is answered here, so a new openInput cancels
        // the previous caller.
        current.pendingResult?.error("hdmi_cancelled", null, null)
        current.session?.close()
        current.device?.close()
        current.imageReader.setOnImageAvailableListener(null, null)
        // The listener is removed first, and the close is posted to the camera thread so it runs
        // after any listener callback already executing there.
        cameraHandler.post { current.imageReader.close() }
        current.surface.release()
        current.textureEntry.release()
    }

    fun listExternalCameraIds(): List<String> =
        cameraManager.cameraIdList.filter { id ->
            cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_EXTERNAL
        }

    fun reportSessionLost(lost: CameraSession2, message: String) {
        // Callbacks from an older session are ignored by reference identity, so they cannot tear
        // down a newer one.
        if (session !== lost) {
            return
        }
        lost.pendingResult?.error("hdmi_input", message, null)
        // Cleared before stopSession so the caller gets this error only, not a second
        // hdmi_cancelled reply.
        lost.pendingResult = null
        stopSession()
        eventSink?.success(mapOf("token" to lost.textureId, "lost" to true))
    }

    fun openInput(
        inputId: String,
        token: Int,
        askAgain: Boolean,
        result: MethodChannel.Result,
    ) {
        // Throws IllegalArgumentException to the caller instead of replying through result.
        require(activity.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) { "Camera permission required" }
        stopSession()
        if (inputId.startsWith("uvc:")) {
            val usb = usbMonitor
            // USB input ids are "uvc:" plus the device name; if none matches, the run block
            // returns from openInput itself after the error.
            val request = PendingUsbOpen(
                usb.listUvcDevices()
                    .firstOrNull { "uvc:${it.deviceName}" == inputId }
                    ?: run {
                        result.error("hdmi_input", "USB video input disconnected", null)
                        return
                    },
                token,
                result,
            )
            val manager = usb.usbManager
            if (manager.hasPermission(request.device)) {
                usb.startCapture(request)
                return
            }
            // Without askAgain, a device matching the manager's deviceName is refused without
            // prompting.
            if (!askAgain && usb.deviceName == request.device.deviceName) {
                result.error("hdmi_usb_permission", null, null)
                return
            }
            val intent = Intent(usb.permissionAction)
                .setPackage(usb.activity.packageName)
                .putExtra("hdmi_token", token)
            // The token serves as the request code and travels as an extra, so each open gets its
            // own one-shot broadcast.
            val permissionIntent = PendingIntent.getBroadcast(
                usb.activity,
                token,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE,
            )
            // Stored before the request; on failure both are cleared and the intent cancelled.
            usb.pendingRequest = request
            usb.permissionIntent = permissionIntent
            try {
                manager.requestPermission(request.device, permissionIntent)
            } catch (error: RuntimeException) {
                usb.pendingRequest = null
                usb.permissionIntent = null
                permissionIntent.cancel()
                result.error("hdmi_usb_permission", error.message, null)
            }
            return
        }

        require(inputId in listExternalCameraIds()) { "External video input unavailable" }
        val characteristics = cameraManager.getCameraCharacteristics(inputId)
        // In the selection below, 1280x720 scores 0, 640x480 scores 614,400, 1920x1080 scores
        // 1,152,000, and 3840x2160 scores 7,372,800 plus 8,294,400, so 640x480 beats 1080p.
        val configuration = characteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: throw IllegalArgumentException("Required value was null.")
        // Prefer the shared size closest to 1280x720 pixels; sizes above 1920x1080 are penalised by their area.
        val output = configuration
            .getOutputSizes(SurfaceTexture::class.java)
            .orEmpty()
            .filter { it in configuration.getOutputSizes(ImageFormat.YUV_420_888).orEmpty().toSet() }
            .minByOrNull { val area = it.width.toLong() * it.height; abs(area - 921_600L) + if (area > 2_073_600L) area else 0L }
            ?: error("No shared video and analysis format")
        val reader = ImageReader.newInstance(
            output.width,
            output.height,
            ImageFormat.YUV_420_888,
            3,
        )
        val textureEntry = renderer.createSurfaceTexture()
        textureEntry.surfaceTexture().setDefaultBufferSize(output.width, output.height)
        val cameraSession = CameraSession2(
            token,
            textureEntry,
            Surface(textureEntry.surfaceTexture()),
            reader,
            output.width,
            output.height,
            result,
        )
        // Installed before openCamera so reportSessionLost, also used on failure below, sees it as
        // current.
        session = cameraSession
        reader.setOnImageAvailableListener(ImageFrameListener(cameraSession, this, token), cameraHandler)
        try {
            cameraManager.openCamera(inputId, CameraStateCallback(this, cameraSession), handler)
        } catch (error: Exception) {
            // A synchronous open failure follows the same path as a later loss: error reply,
            // teardown and a lost event.
            reportSessionLost(cameraSession, error.message ?: "Unable to open input")
        }
    }

    fun hasUvcDevice(): Boolean =
        activity.getSystemService(UsbManager::class.java).deviceList.values.any { device ->
            device.deviceClass == 14 || (0 until device.interfaceCount)
                .any { device.getInterface(it).interfaceClass == 14 }
        }

    companion object {
        // Downsamples a YUV_420_888 frame into NV21 and encodes it as JPEG.
        @JvmStatic
        fun encodeJpeg(image: android.media.Image, highQuality: Boolean): ByteArray {
            // Example: 1920x1080 at normal quality gives (1920+639)/640 = 3, so every third pixel
            // is kept each way; high quality keeps factor 1.
            val factor = if (highQuality) 1 else ((maxOf(image.width, image.height) + 639) / 640).coerceAtLeast(1)
            // Clearing the low bit keeps both sides even for 2x2 chroma; 640x360 here yields a
            // 345,600-byte NV21 buffer.
            val size = Size((image.width / factor) and 1.inv(), (image.height / factor) and 1.inv())
            val nv21 = ByteArray(size.width * size.height * 3 / 2)
            val yPlane = image.planes[0]
            val uPlane = image.planes[1]
            val vPlane = image.planes[2]
            for (y in 0 until size.height) {
                for (x in 0 until size.width) {
                    nv21[y * size.width + x] =
                        yPlane.buffer.get(y * factor * yPlane.rowStride + x * factor * yPlane.pixelStride)
                }
            }
            val offset = size.width * size.height
            // Output chroma row y reads source chroma row y*factor, matching luma row 2*y*factor;
            // V precedes U as NV21 requires.
            for (y in 0 until size.height / 2) {
                for (x in 0 until size.width / 2) {
                    val output = offset + y * size.width + 2 * x
                    nv21[output] =
                        vPlane.buffer.get(y * factor * vPlane.rowStride + x * factor * vPlane.pixelStride)
                    nv21[output + 1] =
                        uPlane.buffer.get(y * factor * uPlane.rowStride + x * factor * uPlane.pixelStride)
                }
            }
            val output = ByteArrayOutputStream()
            YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(
                Rect(0, 0, size.width, size.height),
                if (highQuality) 95 else 82,
                output,
            )
            // check throws IllegalStateException if compression produced no bytes.
            return output.toByteArray().also { check(it.isNotEmpty()) }
        }
    }
}
