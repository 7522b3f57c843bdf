package com.solriza.planitearth

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Native USB HID transport for ZWO EFW wheels, exposed over a Flutter method
 * channel.
 *
 * Commands are sent as HID class `SET_REPORT` control transfers to the
 * device's HID interface (endpoint 0), and replies are read back with
 * `GET_REPORT` control transfers.
 */
class EfwUsbBridge(val activity: MainActivity) : MethodChannel.MethodCallHandler {
  companion object {
    private const val ACTION_USB_PERMISSION = "com.solriza.planitearth.EFW_USB_PERMISSION"
    /** ZWO VID. */
    private const val VENDOR_ID = 0x03C3
    /** EFW PIDs. */
    private val productIds = setOf(0x1F01, 0x1F02)
    /** HID class control transfers to the HID interface (bmRequestType
        `0x21` = Class, Interface, Host→Dev; `0xA1` = Class, Interface,
        Dev→Host; bRequest `0x09` = SET_REPORT, `0x01` = GET_REPORT;
        wValue high byte `0x03` = Feature report, low byte = Report ID). */
    private const val CTRL_HOST_TO_DEVICE_CLASS_INTERFACE = 0x21
    private const val CTRL_SET_REPORT = 0x09
    private const val CTRL_GET_REPORT = 0x01
    private const val CTRL_DEVICE_TO_HOST_CLASS_INTERFACE = 0xA1
    private const val WVALUE_FEATURE_RID = 0x0301
    private const val WVALUE_FEATURE_WRITE_RID = 0x0303
    /** Control-transfer timeout. */
    private const val TRANSFER_TIMEOUT_MS = 2000
    /** Header that starts every EFW message. */
    private val MSG_HEADER = byteArrayOf(0x7E, 0x5A)

    // Wheel state values reported in a status reply.
    private const val EFW_ERROR_MOVING = 4
    private const val EFW_ERROR_ERROR = 6

    /** Human-readable product name of the device. Falls back to "ZWO EFW"
     *  if `UsbDevice#getProductName` is missing, blank or unavailable. */
    private fun productNameOf(device: UsbDevice): String {
      return try {
        device.productName?.takeUnless { it.isBlank() } ?: "ZWO EFW"
      } catch (_: Exception) {
        "ZWO EFW"
      }
    }

    private fun deviceInfo(device: UsbDevice, id: String): Map<String, Any> {
      val name = productNameOf(device)
      return mapOf(
        "id" to id,
        "label" to name,
        "driver" to "ZWO EFW USB",
        "device" to name,
        "slotCount" to 1,
      )
    }

    /** Hex dump of the first 20 bytes of [bytes], used in error messages. */
    private fun headHex(bytes: ByteArray): String =
      bytes.take(20).joinToString(" ") { "%02x".format(it) }
  }

  val mainHandler = Handler(Looper.getMainLooper())
  val executor = Executors.newSingleThreadExecutor()
  /** HID report size in bytes, including the Report ID byte. */
  var packetSize = 64
  val permissionReceiver: BroadcastReceiver = UsbPermissionReceiver(this)

  var device: UsbDevice? = null
  var connection: UsbDeviceConnection? = null
  var hidInterface: UsbInterface? = null

  /** Only one permission request is in flight at a time. */
  var pendingPermission: Pair<UsbDevice, MethodChannel.Result>? = null

  /** When set, new work is rejected with a `disposed` error. */
  @Volatile var closed = false

  val usbManager: UsbManager
    get() = activity.getSystemService(Context.USB_SERVICE) as UsbManager

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        "scan" -> {
          val devices = listDevices()
          result.success(devices.map { deviceInfo(it, deviceId(it, devices)) })
        }
        "open" -> openDevice(call, result)
        "close" -> runOnWorker(result) {
          closeConnection()
          null
        }
        "moveTo" -> runOnWorker(result, MultiTaskCallable(call, this, 6))
        else -> result.notImplemented()
      }
    } catch (error: Exception) {
      Log.w("PlanItEfwUsb", "${call.method} failed", error)
      // Only FujiStateException carries its own code; every other failure maps to "efw_usb".
      val code = (error as? FujiStateException)?.code ?: "efw_usb"
      result.error(code, error.message ?: error.toString(), null)
    }
  }

  // -- connection lifecycle ---------------------------------------------------

  private fun openDevice(call: MethodCall, result: MethodChannel.Result) {
    val requestedId = call.argument<String>("id")
    val devices = listDevices()
    val target = if (requestedId == null) {
      devices.firstOrNull()
    } else {
      // Matching order is exact id or device name first, then the only attached wheel, then a
      // VID:PID prefix match, so a stale "#n" id still finds a wheel of that model.
      devices.firstOrNull { deviceId(it, devices) == requestedId || it.deviceName == requestedId }
        ?: devices.singleOrNull()
        ?: devices.firstOrNull {
          requestedId.startsWith(String.format("efw-usb:%04x:%04x", it.vendorId, it.productId))
        }
    }
    if (target == null) {
      result.error("no_device", "No ZWO EFW is attached over USB", null)
      return
    }
    if (usbManager.hasPermission(target)) {
      runOnWorker(result, MultiTaskCallable(this, target, 7))
    } else {
      // Only one request may be pending; a second caller gets "busy", and the first caller's
      // result is answered by the receiver.
      if (pendingPermission != null) {
        result.error("busy", "Another EFW permission request is in progress", null)
        return
      }
      pendingPermission = Pair(target, result)
      // On S and later the intent must be mutable so UsbManager can add EXTRA_PERMISSION_GRANTED
      // to it.
      val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        PendingIntent.FLAG_MUTABLE
      } else {
        0
      }
      val permissionIntent = PendingIntent.getBroadcast(
        activity, 0, Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName), flags
      )
      val filter = IntentFilter(ACTION_USB_PERMISSION)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On Tiramisu and later the receiver is registered as not exported, so only this app's
        // broadcast reaches it.
        activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        activity.registerReceiver(permissionReceiver, filter)
      }
      usbManager.requestPermission(target, permissionIntent)
    }
  }

  private fun openConnection(device: UsbDevice): Map<String, Any> {
    // Any previous connection is released first, so at most one device is held at a time.
    closeConnection()

    val iface = findHidInterface(device)
      ?: throw IllegalArgumentException(
        "This EFW (${device.vendorId.toString(16)}:${device.productId.toString(16)}) " +
          "does not expose a HID interface on Android."
      )

    val conn = usbManager.openDevice(device)
      ?: throw IllegalArgumentException("Unable to open EFW (missing USB permission?)")

    // Passing force = true lets the claim detach any kernel driver already bound to the HID
    // interface.
    if (!conn.claimInterface(iface, /* force = */ true)) {
      // The handle is closed here so it does not leak; the fields stay null from closeConnection.
      conn.close()
      throw IllegalArgumentException("Unable to claim the EFW HID interface")
    }

    // The fields are set only after the claim succeeds, so a failed open leaves the bridge closed.
    this.device = device
    this.connection = conn
    this.hidInterface = iface
    // The id is recomputed from the current list so it matches the ids returned by "scan".
    return deviceInfo(device, deviceId(device, listDevices()))
  }

  /** Closes the connection. Synchronous and idempotent. */
  fun closeConnection() {
    val conn = connection
    val iface = hidInterface
    if (conn != null && iface != null) {
      try { conn.releaseInterface(iface) } catch (_: Exception) { /* non-fatal */ }
    }
    if (conn != null) {
      try { conn.close() } catch (_: Exception) { /* non-fatal */ }
    }
    connection = null
    hidInterface = null
    device = null
  }

  // -- wheel commands --------------------------------------------------------

  /** Queries the wheel state. Must run on the worker. */
  fun readStatus(): EfwStatus {
    val report = readReport(byteArrayOf(0x7E, 0x5A, 0x02, 0x01))
    // Offsets are into the 0x01-prefixed reply: header at 1–2, state at 4, current slot at 7, slot
    // count at 9. A minimum length of 10 covers index 9.
    if (report.size >= 10 && report[1] == MSG_HEADER[0] && report[2] == MSG_HEADER[1]) {
      // Masking reads the byte as unsigned, so 0xF0 becomes 240 rather than -16.
      val state = report[4].toInt() and 0xff
      // This is thrown as FujiStateException so the channel error code is "wheel_error" rather
      // than "efw_usb".
      if (state == EFW_ERROR_ERROR) {
        throw FujiStateException("wheel_error", "The EFW reported a movement error")
      }
      val slotCount = report[9].toInt() and 0xff
      val slot = report[7].toInt() and 0xff
      // Slots are 1-based: with 5 slots only 1..5 is accepted.
      if (slotCount <= 0 || slot < 1 || slot > slotCount) {
        throw IllegalArgumentException(
          "Invalid EFW status (slot=$slot, slots=$slotCount, head=${headHex(report)})"
        )
      }
      val current = this.device ?: throw IllegalStateException("EFW is not open")
      // Only state 4 counts as moving; any other state except 6 is reported as stationary.
      return EfwStatus(slot, slotCount, productNameOf(current), state == EFW_ERROR_MOVING)
    }
    throw IllegalArgumentException(
      "Malformed EFW status report (len=${report.size}, head=${headHex(report)})"
    )
  }

  /** Sends a move request for [slot]. Must run on the worker. */
  fun moveTo(slot: Int): Any? {
    // Only the low 8 bits of slot are sent, so 257 goes out as 1.
    writeReport(byteArrayOf(0x7E, 0x5A, 0x02, 0x02, slot.toByte()))
    return null
  }

  // -- HID I/O ---------------------------------------------------------------

  /** Writes [payload] as feature report 3 via a control transfer on
   *  endpoint 0. Must run on the worker. */
  fun writeReport(payload: ByteArray) {
    val conn = connection ?: throw IllegalStateException("EFW is not open")
    val iface = hidInterface ?: throw IllegalStateException("EFW HID interface is not open")
    // The zero-filled tail pads every report to packetSize, which is 64 by default.
    val buffer = ByteArray(packetSize)
    buffer[0] = 0x03
    System.arraycopy(payload, 0, buffer, 1, payload.size)
    // With offset 1 and length size - 1, bytes 1..63 of a 64-byte buffer are sent. The Report ID
    // is carried in the low byte of wValue (0x03).
    val written = conn.controlTransfer(
      CTRL_HOST_TO_DEVICE_CLASS_INTERFACE,
      CTRL_SET_REPORT,
      WVALUE_FEATURE_WRITE_RID,
      iface.id,
      buffer,
      1, // skip Report ID byte
      buffer.size - 1,
      TRANSFER_TIMEOUT_MS,
    )
    // Only negative results (failure or timeout) throw; a short write is accepted.
    if (written < 0) throw IllegalArgumentException("EFW HID write failed ($written)")
  }

  /** Writes [payload], then reads the reply with a GET_REPORT control
   *  transfer. The reply is aligned to the message header when it is found
   *  in the first bytes and prefixed with `0x01`. Must run on the worker. */
  fun readReport(payload: ByteArray): ByteArray {
    writeReport(payload)
    val conn = connection ?: throw IllegalStateException("EFW is not open")
    val iface = hidInterface ?: throw IllegalStateException("EFW HID interface is not open")
    // The reply buffer leaves out the Report ID byte: 63 bytes for a 64-byte report.
    val buffer = ByteArray(packetSize - 1)
    val received = conn.controlTransfer(
      CTRL_DEVICE_TO_HOST_CLASS_INTERFACE,
      CTRL_GET_REPORT,
      WVALUE_FEATURE_RID,
      iface.id,
      buffer,
      0,
      packetSize - 1,
      TRANSFER_TIMEOUT_MS,
    )
    // Unlike writes, an empty reply is also treated as a failure.
    if (received <= 0) throw IllegalArgumentException("EFW HID read failed ($received)")
    val out = buffer.copyOfRange(0, minOf(received, buffer.size))
    val headIdx = (0..minOf(out.size - 2, 4)).firstOrNull {
      out[it] == MSG_HEADER[0] && out[it + 1] == MSG_HEADER[1]
    } ?: return byteArrayOf(0x01) + out
    // Bytes before the header are dropped, and the 0x01 prefix then puts the header at indices 1
    // and 2, which is where readStatus checks for it.
    val aligned = out.copyOfRange(headIdx, out.size)
    return byteArrayOf(0x01) + aligned
  }

  /**
   * The single-thread executor serialises all USB I/O. Results are posted back to the main looper,
   * where MethodChannel.Result is answered.
   */
  private fun runOnWorker(result: MethodChannel.Result, action: () -> Any?) {
    // `closed` is checked only when work is submitted; work already queued still runs.
    if (closed) {
      result.error("disposed", "EFW USB bridge is closed", null)
      return
    }
    executor.execute {
      try {
        val value = action()
        mainHandler.post { result.success(value) }
      } catch (error: Exception) {
        android.util.Log.w("PlanItEfwUsb", "worker failed", error)
        val code = (error as? FujiStateException)?.code ?: "efw_usb"
        mainHandler.post { result.error(code, error.message ?: error.toString(), null) }
      }
    }
  }

  // -- discovery -------------------------------------------------------------

  private fun listDevices(): List<UsbDevice> = usbManager.deviceList.values
    .filter { it.vendorId == VENDOR_ID && it.productId in productIds }
    .sortedWith(compareBy({ it.vendorId }, { it.productId }, { it.deviceName }))

  /** Returns the device's first HID-class interface. */
  private fun findHidInterface(device: UsbDevice): UsbInterface? {
    for (i in 0 until device.interfaceCount) {
      val iface = device.getInterface(i)
      if (iface.interfaceClass == UsbConstants.USB_CLASS_HID) {
        return iface
      }
    }
    return null
  }

  /** Stable id for [device]; further devices of the same model among
   *  [devices] get a `#n` suffix. */
  private fun deviceId(device: UsbDevice, devices: List<UsbDevice>): String {
    val base = String.format("efw-usb:%04x:%04x", device.vendorId, device.productId)
    val sameModelDevices = devices.filter {
      it.vendorId == device.vendorId && it.productId == device.productId
    }
    val index = sameModelDevices.indexOfFirst { it.deviceName == device.deviceName }
    // For two wheels of one model the ids are efw-usb:03c3:1f01 and efw-usb:03c3:1f01#2. A device
    // not found in the list gets index -1 and the base id.
    return if (index > 0) "$base#${index + 1}" else base
  }

  // -- permission broadcast --------------------------------------------------

  private class UsbPermissionReceiver(
    private val bridge: EfwUsbBridge
  ) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
      if (intent.action != ACTION_USB_PERMISSION) return
      val pending = bridge.pendingPermission ?: return
      // The pending request is cleared before answering, so each result is answered exactly once
      // and a new open can start.
      bridge.pendingPermission = null
      val device = pending.first
      val result = pending.second
      // A missing extra is treated as a denial.
      val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
      if (!granted) {
        result.error("permission_denied", "USB permission was denied for the EFW", null)
        return
      }
      bridge.runOnWorker(result, MultiTaskCallable(bridge, device, 7))
    }
  }
}
