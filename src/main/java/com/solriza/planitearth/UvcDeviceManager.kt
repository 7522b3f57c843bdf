/*
 * Finds attached USB video devices and starts or cancels direct captures on them for the Flutter
 * side. A permission receiver is registered at construction for an app-specific action. The
 * pending permission request and the live capture each sit in one field and are matched by token
 * when cancelled. startCapture opens the device, gets a Flutter surface producer and runs the
 * capture on a single worker thread, and frames come back through callbacks.
 */
package com.solriza.planitearth

import android.app.PendingIntent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import io.flutter.embedding.engine.renderer.FlutterRenderer
import java.util.concurrent.Executors

internal class UvcDeviceManager(
  val activity: MainActivity,
  val renderer: FlutterRenderer,
  val callbacks: CallbackDispatcher,
) {
  val usbManager = activity.getSystemService(UsbManager::class.java)
  val mainHandler = Handler(Looper.getMainLooper())
  val permissionAction = "${activity.packageName}.HDMI_UVC_PERMISSION"
  /**
   * With a single thread, a new capture's run starts only after the previous one returns.
   */
  val executor = Executors.newSingleThreadExecutor()
  val captureThread = HandlerThread("UvcPreview").also(HandlerThread::start)
  val captureHandler = Handler(captureThread.looper)
  val permissionReceiver = UsbPermissionReceiver3(this)
  var capture: DirectUvcCapture? = null
  var pendingRequest: PendingUsbOpen? = null
  var permissionIntent: PendingIntent? = null
  var deviceName: String? = null

  init {
    val filter = IntentFilter(permissionAction)
    // From API 33 the receiver is registered through NotificationHelper; older versions register
    // it directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      NotificationHelper.registerActivityReceiver(activity, permissionReceiver, filter)
    } else {
      activity.registerReceiver(permissionReceiver, filter)
    }
  }

  /**
   * Keeps devices with at least one video-class interface of subclass 2, ordered by vendor id and
   * then product id so the list order stays the same.
   */
  fun listUvcDevices() = usbManager.deviceList.values
    .filter { device ->
      (0 until device.interfaceCount).any { index ->
        device.getInterface(index).let {
          // Subclass 2 is video streaming.
          it.interfaceClass == UsbConstants.USB_CLASS_VIDEO &&
            it.interfaceSubclass == 2
        }
      }
    }
    .sortedWith(compareBy<UsbDevice> { it.vendorId }.thenBy { it.productId })

  fun devicesAsMaps() = ArrayList(listUvcDevices().map {
    mapOf(
      "id" to "uvc:${it.deviceName}",
      "name" to (it.productName ?: "USB Video"),
    )
  })

  fun cancelRequest(token: Int?) {
    // A null token cancels whatever is pending; the field is cleared before the result is failed.
    pendingRequest?.takeIf { token == null || it.token == token }?.let {
      pendingRequest = null
      permissionIntent?.cancel()
      permissionIntent = null
      it.result.error("hdmi_cancelled", null, null)
    }
    // Clearing capture before stop makes the frame callback's identity check drop any frames that
    // arrive during stop.
    capture?.takeIf { token == null || it.token == token }?.let {
      capture = null
      it.stop()
    }
  }

  fun startCapture(request: PendingUsbOpen) {
    val device = request.device
    val result = request.result
    val connection = usbManager.openDevice(device)
    if (connection == null) {
      result.error("hdmi_input", "Could not open USB device", null)
      return
    }
    try {
      val surface = renderer.createSurfaceProducer()
      val active = DirectUvcCapture(
        request.token,
        request.device,
        surface,
        connection,
        result,
        mainHandler,
        captureHandler,
        // Only the current capture's frames reach Dart, and only it is forgotten when it ends.
        { capture, frame -> if (capture === this.capture) callbacks(frame) },
        { CallbackDispatcher(this, 0)(it) },
      )
      capture = active
      executor.execute { active.run() }
    } catch (error: RuntimeException) {
      // If creating the surface or the capture throws, the opened connection is closed and
      // hdmi_input is reported with the exception message.
      connection.close()
      result.error("hdmi_input", error.message, null)
    }
  }
}
