package com.solriza.planitearth

import app.bridge.PluginTask

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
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
 * USB-serial over raw bulk transfers, without a driver library. Handles FTDI,
 * Silicon Labs CP210x and WCH CH34x bridge chips, chosen by vendor id, and
 * plain CDC-ACM devices otherwise. One port open at a time.
 */
class SerialPortController(val activity: MainActivity) :
    MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "PlanItUsbSerial"
        private const val ACTION_USB_PERMISSION =
            "com.solriza.planitearth.USB_SERIAL_PERMISSION"

        // CDC-ACM class control requests
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22

        // Silicon Labs CP210x vendor requests (host-to-device)
        private const val CP210X_IFC_ENABLE = 0x00
        private const val CP210X_SET_BAUDRATE = 0x1E
        private const val CP210X_SET_LINE_CTL = 0x03
        private const val CP210X_SET_MHS = 0x07

        private const val BULK_TIMEOUT_MS = 2000

        fun hexId(id: Int) = "0x%04X".format(id)

        fun checkTransfer(result: Int, step: String) {
            // A negative result is a failed transfer. Zero or more is the byte count, and that is
            // only logged.
            if (result < 0) throw IllegalStateException("$step failed ($result)")
            Log.i(TAG, "$step ok ($result)")
        }

        /**
         * Which bridge chip a device carries, by vendor id; otherwise "cdc" when
         * it has a communication-class interface. null = nothing to open over a
         * serial link.
         */
        fun detectChipKind(device: UsbDevice): String? = when (device.vendorId) {
            // The vendor id alone decides. A device from these vendors is never checked for a CDC
            // interface.
            0x1A86 -> "ch34x"  // WCH CH34x
            0x0403 -> "ftdi"  // FTDI
            0x10C4 -> "cp210x"  // Silicon Labs CP210x
            else -> {
                val interfaceCount = device.interfaceCount
                var cdc = false
                var i = 0
                while (i < interfaceCount) {
                    if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_COMM) {
                        cdc = true
                        break
                    }
                    i++
                }
                if (cdc) "cdc" else null
            }
        }

        /**
         * First bulk IN + OUT endpoints of [usbInterface], null unless it has
         * one of each.
         */
        fun findBulkEndpoints(usbInterface: UsbInterface): Pair<UsbEndpoint, UsbEndpoint>? {
            var bulkIn: UsbEndpoint? = null
            var bulkOut: UsbEndpoint? = null
            for (e in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(e)
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                // Anything that is not IN counts as OUT. Only the first endpoint of each direction
                // is kept.
                if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                    if (bulkIn == null) bulkIn = endpoint
                } else if (bulkOut == null) {
                    bulkOut = endpoint
                }
            }
            return if (bulkIn != null && bulkOut != null) bulkIn to bulkOut else null
        }

        /**
         * Parse a raw descriptor blob for the USB version (bcdUSB) and a rough
         * speed tier (unknown / full / high / super), plus the endpoint counts
         * it was derived from.
         */
        fun parseDescriptors(bytes: ByteArray?): Map<String, Any?> {
            // Too short to hold a device descriptor, or null: only the speed is reported.
            if (bytes == null || bytes.size < 18) return mapOf("speed" to "unknown")
            // Walk the descriptors after the device descriptor, counting
            // endpoints and SuperSpeed Endpoint Companions (DT=0x30) and
            // keeping the largest bulk packet size.
            var off = bytes[0].toInt() and 0xff
            var epCount = 0
            var companions = 0
            var maxBulk = 0
            // off + 1 < size keeps the type byte at off + 1 inside the array.
            while (off + 1 < bytes.size) {
                val len = bytes[off].toInt() and 0xff
                // A length below 2 would never advance off, so the walk stops here instead of
                // looping forever.
                if (len < 2) break
                when (bytes[off + 1].toInt() and 0xff) {
                    0x05 -> { // Endpoint descriptor
                        epCount++
                        if (off + 6 <= bytes.size &&
                            (bytes[off + 3].toInt() and 0x03) == 0x02
                        ) { // bulk
                            val wMaxPacket = (bytes[off + 4].toInt() and 0xff) or
                                ((bytes[off + 5].toInt() and 0xff) shl 8)
                            maxBulk = maxOf(maxBulk, wMaxPacket)
                        }
                    }

                    0x30 -> companions++ // SuperSpeed Endpoint Companion
                }
                off += len
            }
            // bcdUSB is little-endian at offsets 2-3. For example, bytes 00 02 give 0x0200.
            val bcdUsb = (bytes[2].toInt() and 0xff) or ((bytes[3].toInt() and 0xff) shl 8)
            val speed = when {
                companions > 0 -> "super" // a SuperSpeed companion descriptor
                // For example, a 512-byte bulk endpoint gives "high", while 64 gives "full".
                maxBulk >= 512 -> "high" // 512 B bulk packet = High Speed
                maxBulk > 0 -> "full" // smaller bulk packet = Full Speed
                else -> "unknown"
            }
            return mapOf(
                "bcdUsb" to bcdUsb,
                "speed" to speed,
                "maxBulkPacket" to maxBulk,
                "companions" to companions,
                "endpoints" to epCount
            )
        }

        /** One vendor-to-device control write (FTDI/CH34x init sequences). */
        @Suppress("SameParameterValue")
        fun vendorWrite(
            connection: UsbDeviceConnection,
            request: Int,
            value: Int,
            index: Int,
            step: String
        ) {
            // Request type 0x40: vendor, host-to-device, addressed to the device. No data stage.
            checkTransfer(
                connection.controlTransfer(0x40, request, value, index, null, 0, BULK_TIMEOUT_MS),
                step
            )
        }
    }

    /** Channel back to the Dart side. */
    var channel: MethodChannel? = null

    var pendingResult: MethodChannel.Result? = null

    @Volatile
    var connection: UsbDeviceConnection? = null

    @Volatile
    var inEndpoint: UsbEndpoint? = null

    @Volatile
    var outEndpoint: UsbEndpoint? = null

    val mainHandler = Handler(Looper.getMainLooper())

    // One background worker for every USB *transfer*. Platform-channel calls
    // arrive on the main (UI) thread, so the blocking controlTransfer/bulkTransfer
    // calls must never run there. They queue onto this single thread instead (so
    // a write can't overtake the port-open that precedes it), and results are
    // delivered back via mainHandler.
    val executor = Executors.newSingleThreadExecutor()

    @Volatile
    var isOpen = false

    /** Interfaces we claimed, released again on close. */
    @Volatile
    var interfaces = mutableListOf<UsbInterface>()

    /** Device events buffered for the Dart side to fetch via "deviceEvents". */
    val eventLog = ArrayDeque<Map<String, Any?>>()

    val deviceReceiver = UsbSerialReceiver(this, 0)

    val permissionReceiver = UsbSerialReceiver(this, 1)

    fun usbManager(): UsbManager =
        activity.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Also reached when nothing is open. The connection is null then, so only the fields are
     * reset.
     */
    fun closePort() {
        val wasOpen = connection != null
        if (wasOpen) Log.i(TAG, "closing the port")
        // Cleared before teardown starts, so isOpen is already false while the interfaces are
        // being released.
        isOpen = false
        val conn = connection
        for (usbInterface in interfaces) {
            // Each release is attempted on its own, so one failure does not keep the rest, or the
            // close, from running.
            try {
                conn?.releaseInterface(usbInterface)
            } catch (_: Exception) {
            }
        }
        // The list is replaced, not cleared, so it starts empty for the next open.
        interfaces = mutableListOf()
        try {
            conn?.close()
        } catch (_: Exception) {
        }
        // The fields are nulled only after close, so "write" sees no connection only once teardown
        // is finished.
        connection = null
        inEndpoint = null
        outEndpoint = null
    }

    /**
     * Claims the data interface (and, for CDC devices, the communication
     * interface), picks its bulk endpoints, then sets line coding + control-line
     * bits the way the detected chip needs for [baud].
     */
    @Suppress("LongMethod", "ReturnCount")
    fun configurePort(connection: UsbDeviceConnection, device: UsbDevice, kind: String, baud: Int) {
        // Starts a fresh release list, so interfaces from an earlier open are not released a
        // second time.
        interfaces = mutableListOf()
        // Claim the communication interface first too (CDC devices need it for
        // the control requests), then the bulk-capable one.
        var commInterface: UsbInterface? = null
        var dataInterface: UsbInterface? = null
        val candidates = (0 until device.interfaceCount).map { device.getInterface(it) }
        for (candidate in candidates) {
            when (candidate.interfaceClass) {
                UsbConstants.USB_CLASS_COMM -> if (commInterface == null) commInterface = candidate

                // CDC class says the bulk pair lives here, no need to sniff
                // endpoints.
                UsbConstants.USB_CLASS_CDC_DATA -> if (dataInterface == null) dataInterface = candidate

                // Any other interface with a bulk pair is a candidate; the
                // first one wins.
                else -> if (dataInterface == null && findBulkEndpoints(candidate) != null) {
                    dataInterface = candidate
                }
            }
        }
        // Non-CDC bridge chips: the first interface of any class with a bulk pair.
        if (kind != "cdc") {
            // Overrides the class-based choice above. For bridge chips, the first interface of any
            // class with a bulk IN and OUT pair is used.
            dataInterface = candidates.firstOrNull { findBulkEndpoints(it) != null }
        }
        val data = dataInterface ?: throw IllegalStateException("no bulk endpoints on this device")

        // Only CDC devices get their communication interface claimed.
        if (kind == "cdc" && commInterface != null && connection.claimInterface(commInterface, true)) {
            interfaces.add(commInterface)
        }
        // If this throws, any communication interface already in interfaces is still released by
        // closePort.
        if (!connection.claimInterface(data, true)) {
            throw IllegalStateException("could not claim the data interface")
        }
        interfaces.add(data)

        val endpoints = findBulkEndpoints(data)
            ?: throw IllegalStateException("no bulk endpoints on this device")
        inEndpoint = endpoints.first
        outEndpoint = endpoints.second

        when (kind) {
            "ftdi" -> {
                vendorWrite(connection, 0, 0, 0, "FTDI reset")
                // Divisor in eighths of the 3 MHz base clock: the low three
                // bits select one of eight fraction codes placed at bit 14, the
                // rest is the integer part; bits above 16 go out via wIndex.
                val divisor = 24_000_000 / baud
                // Worked example for 9600 baud: divisor 24,000,000 / 9600 = 2500, low bits 2500 &
                // 7 = 4 pick fraction code 1, and 2500 >> 3 = 312, so encoded = (1 << 14) | 312 =
                // 0x4138 with wIndex 0. A baud of 0 throws ArithmeticException here.
                val fraction = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)[divisor and 7]
                val encoded = (fraction shl 14) or (divisor shr 3)
                vendorWrite(connection, 3, encoded and 0xFFFF, encoded ushr 16, "FTDI baud")
                // 8 bits, no parity, 1 stop bit, no break.
                vendorWrite(connection, 4, 0x08, 0, "FTDI line")
                // DTR on, RTS on (values plus their enable masks).
                vendorWrite(connection, 1, 0x0303, 0, "FTDI modem lines")
            }

            "cp210x" -> {
                // Vendor requests addressed to the interface (0x41).
                checkTransfer(
                    connection.controlTransfer(
                        UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_OUT or 0x01,
                        CP210X_IFC_ENABLE, 1, 0, null, 0, BULK_TIMEOUT_MS
                    ),
                    "IFC_ENABLE"
                )
                // Baud as a 4-byte little-endian data stage. For example, 9600 = 0x2580 is sent as
                // 80 25 00 00.
                val rate = byteArrayOf(
                    (baud and 0xFF).toByte(), (baud shr 8 and 0xFF).toByte(),
                    (baud shr 16 and 0xFF).toByte(), (baud shr 24 and 0xFF).toByte(),
                )
                checkTransfer(
                    connection.controlTransfer(
                        UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_OUT or 0x01,
                        CP210X_SET_BAUDRATE, 0, 0, rate, rate.size, BULK_TIMEOUT_MS
                    ),
                    "SET_BAUDRATE"
                )
                // 8 data bits | no parity | 1 stop bit.
                checkTransfer(
                    connection.controlTransfer(
                        UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_OUT or 0x01,
                        CP210X_SET_LINE_CTL, 0x0800, 0, null, 0, BULK_TIMEOUT_MS
                    ),
                    "SET_LINE_CTL"
                )
                // DTR on | RTS on.
                checkTransfer(
                    connection.controlTransfer(
                        UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_OUT or 0x01,
                        CP210X_SET_MHS, 0x0303, 0, null, 0, BULK_TIMEOUT_MS
                    ),
                    "SET_MHS"
                )
            }

            "ch34x" -> {
                // One init request, then the baud goes in through the vendor
                // 0x9A register writes. A rate the prescaler/divisor pair cannot
                // reach is refused rather than left at the chip's default.
                vendorWrite(connection, 0xA1, 0, 0, "CH34x init")
                var factor = 3
                // Worked example for 9600 baud: 1,532,620,800 / 9600 = 159,648 is above 0xFFF0, so
                // it is shifted once to 19,956 with factor 2. That gives 0x10000 - 19,956 =
                // 0xB20C, so the prescaler index is 0xB202 and the divisor byte is 0x0C.
                var divisor = 1_532_620_800 / baud
                // Each step divides by 8 and lowers the prescaler factor. It stops at factor 0
                // even if the divisor still does not fit.
                while (divisor > 0xFFF0 && factor > 0) {
                    divisor = divisor shr 3
                    factor--
                }
                // Only very low rates reach this point, where the divisor is still too large after
                // three shifts (baud 1, for example).
                if (divisor > 0xFFF0) {
                    throw IllegalStateException("CH34x cannot do $baud baud")
                }
                // The chip takes the divisor as its distance below 0x10000, split across the two
                // register writes that follow.
                divisor = 0x10000 - divisor
                // [0x1312, (divisor & 0xFF00) | factor]
                vendorWrite(connection, 0x9A, 0x1312, (divisor and 0xFF00) or factor, "CH34x prescaler")
                // [0x0F2C, divisor & 0xFF]
                vendorWrite(connection, 0x9A, 0x0F2C, divisor and 0xFF, "CH34x divisor")
                // [0x2518, 0x00C3] line control
                vendorWrite(connection, 0x9A, 0x2518, 0x00C3, "CH34x line control")
                // [0xA4, 0x9F] modem control lines
                vendorWrite(connection, 0xA4, 0x9F, 0, "CH34x modem lines")
            }

            // CDC-ACM: SET_LINE_CODING, then SET_CONTROL_LINE_STATE
            // (value 3 = DTR+RTS).
            "cdc" -> {
                val rate = byteArrayOf(
                    (baud and 0xFF).toByte(), (baud shr 8 and 0xFF).toByte(),
                    (baud shr 16 and 0xFF).toByte(), (baud shr 24 and 0xFF).toByte(),
                )
                // stopBits=0 (1 stop), parity=0 (none), dataBits=8 -> dwDTERate[4], 8N1.
                val lineCoding = byteArrayOf(*rate, 0x00, 0x00, 0x08)
                // Falls back to interface 0 when the device exposes no communication interface.
                val ifNum = commInterface?.id ?: 0
                checkTransfer(
                    connection.controlTransfer(
                        UsbConstants.USB_TYPE_CLASS or 0x21, SET_LINE_CODING, 0, ifNum,
                        lineCoding, lineCoding.size, BULK_TIMEOUT_MS
                    ),
                    "SET_LINE_CODING"
                )
                // SET_CONTROL_LINE_STATE (0x22), value 3 (DTR + RTS): assert both.
                checkTransfer(
                    connection.controlTransfer(
                        UsbConstants.USB_TYPE_CLASS or 0x21, SET_CONTROL_LINE_STATE, 3, ifNum,
                        null, 0, BULK_TIMEOUT_MS
                    ),
                    "SET_CONTROL_LINE_STATE"
                )
            }
        }
    }

    /**
     * Position in the device list of the first serial device that may be opened now (one with
     * permission), or -1. While a port is open here it counts only with includeExclusive.
     */
    fun probeRtlinkReady(includeExclusive: Boolean): Int {
        if (isOpen && !includeExclusive) return -1
        return usbManager().deviceList.values.indexOfFirst {
            detectChipKind(it) != null && usbManager().hasPermission(it)
        }
    }

    fun findDevice(call: MethodCall): UsbDevice? {
        // Without a vendorId no device is matched. A missing productId becomes -1, which matches
        // any product of that vendor.
        val vendorId = call.argument<Number>("vendorId")?.toInt() ?: return null
        val productId = call.argument<Number>("productId")?.toInt() ?: -1
        // deviceList is a map, so with several matching devices, which one comes first is not
        // fixed.
        return usbManager().deviceList.values.firstOrNull {
            it.vendorId == vendorId && (productId < 0 || it.productId == productId)
        }
    }

    @Suppress("LongMethod")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "deviceEvents" -> {
                // Snapshot of the buffered device events.
                val drained = synchronized(eventLog) {
                    // The log is copied under its lock and not cleared, so every event stays
                    // buffered for later calls.
                    val copy = eventLog.toList()
                    copy
                }
                result.success(drained)
            }

            "listDevices" -> {
                // Every attached device, described for client-side filtering.
                val devices = usbManager().deviceList.values.map { d ->
                    mapOf(
                        "name" to d.deviceName,
                        "vendorId" to d.vendorId,
                        "productId" to d.productId,
                        "productName" to try {
                            // A failure reading the name reports null for this one field instead
                            // of failing the whole list.
                            d.productName
                        } catch (_: Exception) {
                            null
                        },
                        "manufacturerName" to d.manufacturerName,
                        "serialKind" to detectChipKind(d),
                        "deviceClass" to d.deviceClass,
                        "deviceSubclass" to d.deviceSubclass,
                        "deviceProtocol" to d.deviceProtocol,
                        "version" to try {
                            // Same here: the version falls back to null instead of failing the
                            // listing.
                            d.version
                        } catch (_: Exception) {
                            null
                        },
                        "interfaceCount" to d.interfaceCount,
                        "hasPermission" to usbManager().hasPermission(d),
                    )
                }
                result.success(devices)
            }

            // Read a device's raw USB descriptors and report its USB version
            // and speed tier.
            "probeLink" -> {
                val device = findDevice(call)
                if (device == null) {
                    result.error("no_device", "no matching USB device", null)
                } else if (!usbManager().hasPermission(device)) {
                    result.error("no_permission", "no permission for this device yet", null)
                } else {
                    // A second, short-lived connection used only for the descriptor read. It is
                    // independent of the open serial port.
                    val connection = usbManager().openDevice(device)
                    if (connection == null) {
                        result.error("open_failed", "could not open the device to read its descriptors", null)
                    } else {
                        try {
                            result.success(parseDescriptors(connection.rawDescriptors))
                        } catch (e: Exception) {
                            result.error("probe_failed", e.message ?: "could not read the descriptors", null)
                        } finally {
                            // Closed on success and on failure alike.
                            connection.close()
                        }
                    }
                }
            }

            "hasPermission" -> {
                val device = findDevice(call)
                // A device that is not found reports false, not an error.
                result.success(device != null && usbManager().hasPermission(device))
            }

            "requestPermission" -> {
                val device = findDevice(call)
                if (device == null) {
                    result.success(false)
                } else if (usbManager().hasPermission(device)) {
                    result.success(true)
                } else if (pendingResult != null) {
                    result.success(false) // another permission flow is in flight
                } else {
                    pendingResult = result
                    val pending = PendingIntent.getBroadcast(
                        activity, 0,
                        Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From Android S on, the PendingIntent must be mutable so the system
                            // can add the device and grant extras to it.
                            PendingIntent.FLAG_MUTABLE
                        } else 0
                    )
                    // The dialog result comes back as ACTION_USB_PERMISSION.
                    val registerActivityReceiver = { receiver: BroadcastReceiver, filter: IntentFilter ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            NotificationHelper.registerActivityReceiver(activity, receiver, filter)
                        } else {
                            @Suppress("UnspecifiedRegisterReceiverFlag")
                            activity.registerReceiver(receiver, filter)
                        }
                    }
                    // The receiver is registered before requestPermission, so the reply cannot
                    // come in before anyone is listening.
                    registerActivityReceiver(permissionReceiver, IntentFilter(ACTION_USB_PERMISSION))
                    usbManager().requestPermission(device, pending)
                }
            }

            "open" -> {
                val device = findDevice(call)
                if (device == null) {
                    result.error("no_device", "no matching USB device", null)
                } else if (!usbManager().hasPermission(device)) {
                    result.error("no_permission", "USB permission not granted", null)
                } else {
                    // A missing baud defaults to 9600.
                    val baud = call.argument<Number>("baud")?.toInt() ?: 9600
                    // Devices that are not serial are refused on the main thread, before any work
                    // is queued.
                    val serialKind = detectChipKind(device)
                    if (serialKind == null) {
                        result.error(
                            "not_serial",
                            "device ${hexId(device.vendorId)}:${hexId(device.productId)} " +
                                "is not a serial port",
                            null
                        )
                    } else {
                        // Open + claim + configure off the UI thread (control
                        // transfers block).
                        executor.execute(
                            BackgroundTask(
                                this,
                                device,
                                serialKind,
                                baud,
                                result,
                                3
                            )
                        )
                    }
                }
            }

            "close" -> {
                closePort()
                result.success(null)
            }

            "write" -> {
                val bytes = call.argument<ByteArray>("data")
                // Both fields are read once into locals, so a concurrent closePort cannot null one
                // of them between the check and the use.
                val conn = connection
                val out = outEndpoint
                // Missing data is reported as not_open as well.
                if (bytes == null || conn == null || out == null) {
                    result.error("not_open", "serial port is not open", null)
                } else {
                    // Blocking bulk transfer off the UI thread.
                    executor.execute(PluginTask(bytes, conn, out, this, result, 3))
                }
            }

            else -> result.notImplemented()
        }
    }
}
