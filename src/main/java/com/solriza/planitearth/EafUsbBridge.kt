/*
 * Drives a USB HID focuser (vendor 0x03C3, product 0x1F10) on behalf of Flutter method calls.
 * onMethodCall dispatches each call, and device I/O runs through runOnWorker on a single-thread
 * executor, with results posted back on the main looper. To open a device, the bridge either
 * proceeds directly when permission is already held, or registers permissionReceiver, requests
 * permission and resolves the same Result once the broadcast arrives. readStatus refreshes
 * position, maxStep, speed, beep and reverse from each report. moveTo and setOptions assign some
 * of these fields, and sendMoveCommand packs them into the command it writes.
 */
package com.solriza.planitearth

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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

class EafUsbBridge(val activity: MainActivity) : MethodChannel.MethodCallHandler {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread serializes USB transfers, so one command's write and read control transfers
     * never interleave with another's.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * Read from both the worker and the main thread; once true, new commands are rejected and
     * finished results are not delivered.
     */
    @Volatile var disposed = false
    /**
     * At most one device/result pair waits for the permission broadcast; openDevice answers a
     * second request with busy while this is set.
     */
    var pendingPermission: Pair<UsbDevice, MethodChannel.Result>? = null
    var connection: UsbDeviceConnection? = null
    var hidInterface: UsbInterface? = null
    /**
     * Report length including the report ID byte: reads fetch packetSize - 1 bytes, and writes
     * send buffer bytes 1 to packetSize - 1.
     */
    var packetSize = 64
    var maxStep = 60000
    /**
     * When true, readStatus decodes position and maxStep as 24-bit values, taking the high byte
     * from report byte 7 and byte 6 respectively.
     */
    var extendedPosition = false
    var position = 0
    private var speed = 0
    var beep = true
    var reverse = false
    private var moving = false

    /**
     * Takes the pending request once and unregisters itself, so a duplicate or late broadcast
     * returns at the null check.
     */
    val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pending = pendingPermission ?: return
            pendingPermission = null
            try { activity.unregisterReceiver(this) } catch (_: IllegalArgumentException) {}
            val device = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (disposed) {
                pending.second.error("disposed", "EAF USB bridge is closed", null)
                return
            }
            // Permission counts only if the broadcast names the same device path, vendor and
            // product as the request and reports it granted.
            if (
                device == null || device.deviceName != pending.first.deviceName ||
                device.vendorId != pending.first.vendorId ||
                device.productId != pending.first.productId ||
                !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            ) {
                pending.second.error("permission_denied", "USB permission was denied", null)
                return
            }
            runOnWorker(pending.second) { openGranted(pending.first) }
            // Do not call result here. Resolve it only after the worker opens the EAF.
        }
    }

    /**
     * Exceptions thrown on the calling thread, such as from findDevices or argument reads, become
     * an error result here; failures inside worker actions are reported by runOnWorker.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = try {
        when (call.method) {
            "isSupported" -> result.success(true)
            "listDevices" -> result.success(findDevices().map(::deviceInfo))
            "open" -> openDevice(call, result)
            "status" -> runOnWorker(result, ::readStatus)
            "moveTo" -> runOnWorker(result) { moveTo(call) }
            "writeSettings" -> runOnWorker(result) { setOptions(call) }
            "setLed" -> result.error("unsupported", "This EAF USB firmware does not expose LED control", null)
            "close" -> runOnWorker(result) { closeDevice(); emptyMap() }
            else -> result.notImplemented()
        }
    } catch (error: Exception) {
        Log.w(TAG, "${call.method} failed", error)
        result.error("", error.message ?: error.toString(), null)
    }

    private fun openDevice(call: MethodCall, result: MethodChannel.Result) {
        val requestedName = call.argument<String>("deviceName")
        // Without a deviceName argument the first matching device is taken; with one, the path
        // must match exactly.
        val device = findDevices().firstOrNull { requestedName == null || it.deviceName == requestedName }
            ?: return result.error("no_device", "No ZWO EAF is attached over USB", null)
        val manager = usb()
        if (manager.hasPermission(device)) {
            runOnWorker(result) { openGranted(device) }
            return
        }
        if (pendingPermission != null) return result.error("busy", "Another EAF permission request is in progress", null)
        pendingPermission = device to result
        // From API 31 the PendingIntent must be mutable so the system can add EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        // Setting the package makes the broadcast explicit to this app.
        val intent = Intent(ACTION_PERMISSION).apply { `package` = activity.packageName }
        val receiverFilter = IntentFilter(ACTION_PERMISSION)
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerActivityReceiver(activity, permissionReceiver, receiverFilter)
        } else {
            activity.registerReceiver(permissionReceiver, receiverFilter)
        }
        manager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, intent, flags))
    }

    /**
     * Runs on the worker and returns the first status map plus deviceName and productName, with
     * "EAF" used when the device reports no product name. If the status step throws,
     * DeferredAction(this, 1) runs before the exception is rethrown to runOnWorker.
     */
    fun openGranted(device: UsbDevice): Map<String, Any?> {
        MultiTaskCallable(this, device, 5).invoke()
        try {
            @Suppress("UNCHECKED_CAST")
            val status = DeferredAction(this, 0).invoke() as Map<String, Any?>
            return status + mapOf(
                "deviceName" to device.deviceName,
                "productName" to (device.productName ?: "EAF"),
            )
        } catch (error: Exception) {
            DeferredAction(this, 1).invoke()
            throw error
        }
    }

    /**
     * Sends an empty request and validates the reply, which needs at least 16 bytes with 7E 5A 03
     * at indexes 1-3 (index 0 is the ID that readReport prepends).
     */
    fun readStatus(): Map<String, Any?> {
        val packet = readReport(byteArrayOf())
        if (packet.size < 16 || packet[1] != 0x7e.toByte() ||
            packet[2] != 0x5a.toByte() || packet[3] != 0x03.toByte()) {
            throw IllegalArgumentException("Malformed EAF status report (len=${packet.size}, head=${packet.take(20).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }})")
        }
        // A value of 6 in byte 4 triggers one extra empty write before decoding.
        if ((packet[4].toInt() and 0xff) == 6) {
            writeReport(byteArrayOf())
        }
        speed = packet[5].toInt() and 0xff
        // In 16-bit mode, bytes 8 = 0x12 and 9 = 0x34 give position 0x1234 = 4660; in extended
        // mode, bytes 7-9 = 01 00 00 give 65536.
        position = if (extendedPosition) {
            ((packet[7].toInt() and 0xff) shl 16) or
                ((packet[8].toInt() and 0xff) shl 8) or
                (packet[9].toInt() and 0xff)
        } else {
            ((packet[8].toInt() and 0xff) shl 8) or (packet[9].toInt() and 0xff)
        }
        maxStep = if (extendedPosition) {
            ((packet[6].toInt() and 0xff) shl 16) or
                ((packet[14].toInt() and 0xff) shl 8) or
                (packet[15].toInt() and 0xff)
        } else {
            ((packet[14].toInt() and 0xff) shl 8) or (packet[15].toInt() and 0xff)
        }
        // Bits 0 and 1 of byte 13 match the flags byte that sendMoveCommand writes; bit 2, or any
        // nonzero byte 4, marks the focuser as moving.
        beep = (packet[13].toInt() and 0x01) != 0
        reverse = (packet[13].toInt() and 0x02) != 0
        moving = (packet[4].toInt() and 0xff) > 0 || (packet[13].toInt() and 0x04) != 0
        return mapOf(
            "position" to position, "maxStep" to maxStep, "moving" to moving,
            "beep" to beep, "reverse" to reverse,
        )
    }

    /**
     * The position argument is required (!! throws when absent) and bounded by maxStep from the
     * last status read, e.g. 0..60000 before any read.
     */
    private fun moveTo(call: MethodCall): Map<String, Any?> {
        val target = call.argument<Int>("position")!!
        require(target in 0..maxStep) { "Target must be between 0 and $maxStep" }
        // A speed that cannot be read as a Number is ignored, but a numeric speed outside 1..8
        // fails the call.
        runCatching { call.argument<Number>("speed")?.toInt() }.getOrNull()?.let {
            require(it in 1..8) { "EAF speed must be 1-8" }
            speed = it
        }
        sendMoveCommand(target, true)
        return readStatus()
    }

    private fun setOptions(call: MethodCall): Map<String, Any?> {
        call.argument<Int>("speed")?.let {
            require(it in 1..8) { "EAF speed must be 1-8" }
            speed = it
        }
        call.argument<Boolean>("beep")?.let { beep = it }
        call.argument<Boolean>("reverse")?.let { reverse = it }
        // Stop is sent as a move to the last-read position with the hold byte cleared.
        if (call.argument<Boolean>("stop") == true) { sendMoveCommand(position, false) }
        return readStatus()
    }

    /**
     * Payload after the report ID: 7E 5A 03, hold, speed, 0, 0, target high and low, 0, 0, 0,
     * flags, maxStep high and low. Target 4660 yields bytes 0x12 0x34, and flags 0x03 means both
     * beep and reverse are set.
     */
    fun sendMoveCommand(target: Int, hold: Boolean) {
        require(target in 0..65535) {
            "EAF targets above 65535 require an unverified 24-bit control format"
        }
        require(maxStep in 0..65535) {
            "EAF maximum steps above 65535 require an unverified 24-bit control format"
        }
        val flags = (if (beep) 0x01 else 0) or (if (reverse) 0x02 else 0)
        writeReport(byteArrayOf(
            0x7e, 0x5a, 0x03, if (hold) 0x01 else 0x00, speed.toByte(),
            0, 0,
            (target shr 8).toByte(), target.and(0xFF).toByte(),
            0, 0, 0, flags.toByte(), (maxStep shr 8).toByte(), maxStep.and(0xFF).toByte(),
        ))
    }

    /**
     * Writes the request, then issues a HID GET_REPORT (type 0xA1, request 0x01, value 0x0301 =
     * input report 1) on the HID interface with a 2-second timeout.
     */
    fun readReport(report: ByteArray): ByteArray {
        writeReport(report)
        val activeConnection = connection ?: error("EAF is not open")
        val activeInterface = hidInterface ?: error("EAF HID interface is not open")
        val data = ByteArray(packetSize - 1)
        val count = activeConnection.controlTransfer(
            0xA1, 0x01, 0x0301, activeInterface.id, data, 0, data.size, 2000,
        )
        require(count > 0) { "EAF HID read failed ($count)" }
        // Prefix the report ID and drop any bytes before the 7E 5A packet header.
        val bytes = data.copyOfRange(0, minOf(count, data.size))
        // Only offsets 0-3 are searched for 7E 5A; for example, a read of 00 7E 5A 03 ... gives
        // protocolStart 1 and is returned as 01 7E 5A 03 .... Without a match the bytes are
        // returned unchanged after the prefix.
        val protocolStart = (0 until minOf(bytes.size - 1, 4)).firstOrNull {
            bytes[it] == 0x7e.toByte() && bytes[it + 1] == 0x5a.toByte()
        }
        return byteArrayOf(0x01) + if (protocolStart == null) {
            bytes
        } else {
            bytes.copyOfRange(protocolStart, bytes.size)
        }
    }

    /**
     * Sends a HID SET_REPORT (0x21, 0x09, value 0x0303 = feature report 3) zero-padded to
     * packetSize; a packet longer than packetSize - 1 throws in copyInto.
     */
    private fun writeReport(packet: ByteArray) {
        val activeConnection = connection ?: error("EAF is not open")
        val activeInterface = hidInterface ?: error("EAF HID interface is not open")
        val report = ByteArray(packetSize)
        report[0] = 0x03
        packet.copyInto(report, 1)
        val setReport = activeConnection.controlTransfer(
            0x21, 0x09, 0x0303, activeInterface.id, report, 1, report.size - 1, 2000,
        )
        require(setReport >= 0) { "EAF HID write failed ($setReport)" }
    }

    /**
     * Rejects at once when disposed; otherwise the action runs on the executor, and its map or
     * exception message is delivered on the main thread, where Flutter Results are answered.
     */
    fun runOnWorker(
        result: MethodChannel.Result,
        action: () -> Map<String, Any?>,
    ) {
        if (disposed) {
            result.error("disposed", "EAF USB bridge is closed", null)
            return
        }
        executor.execute {
            try {
                val values = action()
                mainHandler.post { if (!disposed) result.success(values) }
            } catch (error: Exception) {
                Log.w(TAG, "Worker command failed", error)
                mainHandler.post {
                    if (disposed) return@post
                    result.error("", error.message ?: error.toString(), null)
                }
            }
        }
    }

    /**
     * Releases the interface before closing the connection, ignoring failures from either, then
     * clears both fields so later transfers fail with "not open"; with nothing open it only
     * clears.
     */
    fun closeDevice() {
        val openConnection = connection
        val openInterface = hidInterface
        if (openConnection != null && openInterface != null) {
            runCatching { openConnection.releaseInterface(openInterface) }
        }
        runCatching { openConnection?.close() }
        connection = null; hidInterface = null
    }

    private fun deviceInfo(device: UsbDevice) = mapOf(
        "deviceName" to device.deviceName, "vendorId" to device.vendorId,
        "productId" to device.productId,
        "productName" to runCatching { device.productName }.getOrNull().orEmpty(),
        "serialNumber" to runCatching {
            // The serial number is read only when permission is held, and any failure becomes
            // null.
            if (usb().hasPermission(device)) device.serialNumber else null
        }.getOrNull(),
    )

    /**
     * Filters the attached devices to the one vendor/product pair and copies the matches into a
     * new list.
     */
    private fun findDevices() = ArrayList(
        usb().deviceList.values.filter { it.vendorId == 0x03C3 && it.productId == 0x1F10 },
    )
    fun usb() = activity.getSystemService(Context.USB_SERVICE) as UsbManager

    companion object {
        private const val TAG = ""
        private const val ACTION_PERMISSION = "com.solriza.planitearth.EAF_USB_PERMISSION"
    }
}
