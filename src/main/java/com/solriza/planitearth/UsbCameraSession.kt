/*
 * Answers Flutter method calls that list USB devices, ask for permission, open and close a camera
 * connection and move raw bytes over its bulk endpoints. Connection state lives in volatile
 * fields; "open" hands the work to ioExecutor, while "close" snapshots and clears those fields
 * under lock through detachSession and tears the snapshot down off the main thread with
 * closeConnection. Bulk reads run on readExecutor, other blocking calls on ioExecutor, and every
 * answer is posted back through mainHandler. The transaction id of each outgoing PTP command block
 * is kept in lastTransactionId.
 */
package com.solriza.planitearth

import android.app.PendingIntent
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
import android.os.SystemClock
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import session.StreamingSession
import usbstate.UsbOpenState

/**
 * Flutter method-channel bridge for raw USB (PTP) access to a camera.
 *
 * Claims the "ptp" handle before opening, keeps one Android connection open,
 * remembers the transaction id of the last outgoing PTP command, and runs
 * writes/control calls and bulk reads on two separate single-thread executors.
 */
class UsbCameraSession(val activity: MainActivity) :
    MethodChannel.MethodCallHandler {
    var channel: MethodChannel? = null

    /**
     * Volatile so a value set or cleared on one thread is seen by the others; handlers copy it
     * into a local before use, so a concurrent close cannot null it mid-call.
     */
    @Volatile var connection: UsbDeviceConnection? = null
    /**
     * Passed to HandleRegistry.releaseHandle when the connection is closed, and cleared with the
     * other fields in detachSession.
     */
    var sessionId: Long? = null

    @Volatile var usbInterface: UsbInterface? = null

    @Volatile var bulkInEndpoint: UsbEndpoint? = null

    @Volatile var bulkOutEndpoint: UsbEndpoint? = null

    /**
     * closeConnection joins this thread for up to BULK_READ_TIMEOUT_MS before it releases
     * anything.
     */
    @Volatile var readThread: Thread? = null
    /**
     * Result of a permission request still waiting for its broadcast; a newer request answers it
     * false and takes its place.
     */
    var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * Flutter results must be answered on the platform thread, so executor work posts them here.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from readExecutor, so a bulk read blocked for its full timeout does not hold up
     * writes, resets, opens or closes queued here.
     */
    val ioExecutor = Executors.newSingleThreadExecutor()
    val readExecutor = Executors.newSingleThreadExecutor()
    /**
     * Guards the openState changes in "open" and the detach in "close".
     */
    val lock = Any()
    val openState = UsbOpenState()
    /**
     * -1 means no command block has been sent since the last detach.
     */
    @Volatile var lastTransactionId = -1
    /**
     * Action of the permission broadcast, prefixed with the package name so it belongs to this
     * app.
     */
    val permissionAction = "${activity.packageName}.USB_CAMERA_PERMISSION"

    /**
     * Registered only while a permission request is pending.
     */
    val permissionReceiver = UsbBroadcastReceiver(this, 1)

    val deviceEventReceiver = UsbBroadcastReceiver(this, 0)

    val usbManager: UsbManager
        get() = activity.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Returns the first attached device whose vendor id matches and, when given, whose product id
     * and device name match too; without vendorId it returns null. Example: vendorId 1234 with no
     * productId gives pid -1, so any product of that vendor can match.
     */
    fun findDevice(call: MethodCall): UsbDevice? {
        val vendorId = (call.argument<Number>("vendorId")) ?: return null
        val vid = vendorId.toInt()
        val pid = (call.argument<Number>("productId"))?.toInt() ?: -1
        val deviceName = call.argument<String>("deviceName")
        return usbManager.deviceList.values.firstOrNull { device ->
            device.vendorId == vid &&
                (pid < 0 || device.productId == pid) &&
                (deviceName == null || device.deviceName == deviceName)
        }
    }

    /**
     * Tears down a detached session in order: wait for its read thread, drain readExecutor,
     * release the interface, close the connection, then hand the handle back. If either wait runs
     * out it returns early and leaves the connection open, so no transfer is still using it when
     * it closes.
     */
    fun closeConnection(session: StreamingSession) {
        val thread = session.readThread
        val conn = session.connection
        if (thread != null) {
            try {
                // Waits at most BULK_READ_TIMEOUT_MS; an interrupt only ends the wait early, and
                // the isAlive check below decides.
                thread.join(BULK_READ_TIMEOUT_MS.toLong())
            } catch (ignored: InterruptedException) {
            }
            if (thread.isAlive) {
                Log.w(TAG, "event thread still in a transfer; leaving the connection open")
                return
            }
        }
        val reads = readExecutor
        val drained = try {
            // An empty task finishes only after every read queued before it, so its completion
            // shows the queue has drained.
            reads.submit { }.get(BULK_READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            true
        } catch (rejected: RejectedExecutionException) {
            try {
                reads.awaitTermination(BULK_READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            } catch (interrupted: InterruptedException) {
                false
            }
        } catch (ignored: Exception) {
            // A timeout or a failed wait counts as not drained.
            false
        }
        if (!drained) {
            Log.w(TAG, "a read is still in a transfer; leaving the connection open")
            return
        }
        val iface = session.usbInterface
        if (iface != null) {
            try {
                conn?.releaseInterface(iface)
            } catch (ignored: Exception) {
            }
        }
        try {
            conn?.close()
            // The handle goes back to HandleRegistry only after the connection close has returned.
            HandleRegistry.releaseHandle(session.sessionId)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Queues the teardown on ioExecutor so it runs after writes and control calls already queued
     * there; if that executor refuses work, a one-off thread does it instead.
     */
    fun releaseAsync(session: StreamingSession) {
        try {
            ioExecutor.execute { closeConnection(session) }
        } catch (ignored: RejectedExecutionException) {
            Thread({ closeConnection(session) }, "UsbCameraRelease").start()
        }
    }

    /**
     * Called under lock by "close". Moves the live connection, interface, read thread and session
     * id into a StreamingSession and clears all state, so later calls answer "not_open"; returns
     * null when nothing was open.
     */
    fun detachSession(): StreamingSession? {
        val conn = connection
        val session =
            if (conn != null) {
                StreamingSession(conn, usbInterface, readThread, sessionId)
            } else {
                null
            }
        connection = null
        sessionId = null
        usbInterface = null
        bulkInEndpoint = null
        bulkOutEndpoint = null
        readThread = null
        lastTransactionId = -1
        openState.committedName = null
        return session
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Argument parsing stays on the caller thread. USB calls that can block run on
        // `ioExecutor` (writes, control, claim/release, close) or on `readExecutor` (bulk reads).
        when (call.method) {
            "listDevices" -> {
                // Each device becomes a map of plain values that the Dart side can read directly.
                val devices =
                    usbManager.deviceList.values.map { device ->
                        mapOf(
                            "name" to device.deviceName,
                            "vendorId" to device.vendorId,
                            "productId" to device.productId,
                            // Reading the product name may throw; it is reported as null then.
                            "productName" to try { device.productName } catch (ignored: Exception) { null },
                            "manufacturerName" to device.manufacturerName
                        )
                    }
                result.success(devices)
            }

            "hasPermission" -> {
                val device = findDevice(call)
                // False both when no device matches and when permission is missing.
                result.success(device != null && usbManager.hasPermission(device))
            }

            "requestPermission" -> {
                val device = findDevice(call)
                if (device == null) {
                    result.success(false)
                } else if (usbManager.hasPermission(device)) {
                    result.success(true)
                } else {
                    // Only one request is pending at a time: an earlier unanswered one is answered
                    // false and its receiver unregistered before the new one is set up.
                    pendingPermissionResult?.let { stale ->
                        pendingPermissionResult = null
                        try {
                            activity.unregisterReceiver(permissionReceiver)
                        } catch (ignored: Exception) {
                        }
                        stale.success(false)
                    }
                    pendingPermissionResult = result
                    // From Android 12 a PendingIntent needs an explicit mutability flag; it is
                    // mutable so the system can add the device and grant extras to the broadcast.
                    val piFlags =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_MUTABLE
                        } else {
                            0
                        }
                    val pi =
                        PendingIntent.getBroadcast(
                            activity,
                            0,
                            // Package-scoped intent: the broadcast is delivered only to this app.
                            Intent(permissionAction).setPackage(activity.packageName),
                            piFlags
                        )
                    val filter = IntentFilter(permissionAction)
                    // From API 33 registration goes through NotificationHelper; older versions use
                    // the plain call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        NotificationHelper.registerActivityReceiver(activity, permissionReceiver, filter)
                    } else {
                        @Suppress("UnspecifiedRegisterReceiverFlag")
                        activity.registerReceiver(permissionReceiver, filter)
                    }
                    // The answer arrives later as the permission broadcast to permissionReceiver;
                    // result stays pending until then.
                    usbManager.requestPermission(device, pi)
                }
            }

            "open" -> {
                val device = findDevice(call)
                if (device == null) {
                    result.error("no_device", "no matching USB device", null)
                } else if (!usbManager.hasPermission(device)) {
                    result.error("no_permission", "USB permission not granted", null)
                } else {
                    // A null handle means "ptp" cannot be claimed now, so the open is refused as
                    // busy.
                    val handle = HandleRegistry.claimHandle("ptp")
                    if (handle == null) {
                        result.error("camera_busy", "Fujifilm SDK owns the USB camera", null)
                    } else {
                        // Bumped under lock so every open request passes a new generation to
                        // BackgroundTask, and a detach seen for an earlier attempt is forgotten.
                        val generation =
                            synchronized(lock) {
                                openState.generation += 1
                                openState.pendingName = device.deviceName
                                openState.detachRequested = false
                                openState.generation
                            }
                        // The open runs on ioExecutor, so it is serialized with writes, resets and
                        // closes.
                        ioExecutor.execute(BackgroundTask(this, device, handle, generation, result, 2))
                    }
                }
            }

            "resetDevice" -> {
                // Cycles the claimed interface on the I/O thread.
                val conn = connection
                // Both are copied into locals first, so a concurrent close cannot clear them under
                // the queued task.
                val iface = usbInterface
                if (conn == null || iface == null) {
                    result.error("not_open", "camera not opened", null)
                } else {
                    ioExecutor.execute {
                        try {
                            conn.releaseInterface(iface)
                        } catch (ignored: Exception) {
                        }
                        // With force set to true, Android may detach a kernel driver bound to the
                        // interface; the caller receives whether the claim succeeded.
                        val reclaimed = conn.claimInterface(iface, true)
                        mainHandler.post { result.success(reclaimed) }
                    }
                }
            }

            "close" -> {
                // Detaching under lock returns at once and the teardown runs later, so success
                // does not mean the connection is already closed.
                val session = synchronized(lock) { detachSession() }
                if (session != null) {
                    releaseAsync(session)
                }
                result.success(true)
            }

            "bulkOut" -> {
                val data = call.argument<ByteArray>("data")
                val wantTiming = call.argument<Boolean>("timing") == true
                // Defaults to CONTROL_TIMEOUT_MS when no timeout is passed.
                val timeout = call.argument<Number>("timeoutMs")?.toInt() ?: CONTROL_TIMEOUT_MS
                val endpoint = bulkOutEndpoint
                val conn = connection
                if (data == null || endpoint == null || conn == null) {
                    result.error("not_open", "camera not opened", null)
                } else {
                    // PTP container type 1 is the command block; remember its transaction id
                    // (little-endian at offset 8).
                    val outgoingTransaction =
                        if (data.size >= 12 &&
                            (data[4].toInt() and 0xFF) == 1 &&
                            (data[5].toInt() and 0xFF) == 0
                        ) {
                            (data[8].toInt() and 0xFF) or
                                ((data[9].toInt() and 0xFF) shl 8) or
                                ((data[10].toInt() and 0xFF) shl 16) or
                                ((data[11].toInt() and 0xFF) shl 24)
                        } else {
                            null
                        }
                    // Example: a 12-byte packet with bytes 4..5 = 01 00 and bytes 8..11 = 05 00 00
                    // 00 sets lastTransactionId to 5; other container types or shorter packets
                    // leave it unchanged.
                    if (outgoingTransaction != null) {
                        // Set on the caller thread before the write is queued, so it holds the id
                        // even if the transfer later fails.
                        lastTransactionId = outgoingTransaction
                    }
                    ioExecutor.execute {
                        var timingMap: Map<String, Any>? = null
                        // bulkTransfer returns the byte count, or a negative value on failure, and
                        // that number goes back unchanged.
                        val ok: Any =
                            if (wantTiming) {
                                val t0 = SystemClock.elapsedRealtime()
                                val written = conn.bulkTransfer(endpoint, data, data.size, timeout)
                                val sent = SystemClock.elapsedRealtime()
                                // endMs equals sentMs, and bytes turns a negative return into 0,
                                // while written keeps the raw value.
                                timingMap =
                                    mapOf(
                                        "startMs" to t0.toDouble(),
                                        "sentMs" to sent.toDouble(),
                                        "endMs" to sent.toDouble(),
                                        "bytes" to max(0, written),
                                    )
                                written
                            } else {
                                conn.bulkTransfer(endpoint, data, data.size, timeout)
                            }
                        mainHandler.post {
                            if (timingMap != null) {
                                result.success(mapOf("written" to ok, "timing" to timingMap))
                            } else {
                                result.success(ok)
                            }
                        }
                    }
                }
            }

            "bulkIn" -> {
                // The read size defaults to 4096 bytes.
                val length = call.argument<Number>("length")?.toInt() ?: 4096
                // Optional explicit timeout; defaults to CONTROL_TIMEOUT_MS.
                val timeout = call.argument<Number>("timeoutMs")?.toInt() ?: CONTROL_TIMEOUT_MS
                val wantTiming = call.argument<Boolean>("timing") == true
                val endpoint = bulkInEndpoint
                val conn = connection
                if (endpoint == null || conn == null) {
                    result.error("not_open", "camera not opened", null)
                } else {
                    // Bulk reads run on their own thread; close() drains already-scheduled reads
                    // before closing the connection.
                    readExecutor.execute {
                        var timing: Map<String, Any>? = null
                        var data: ByteArray? = null
                        var error: Exception? = null
                        // Each read gets a fresh buffer, so results posted to the main thread
                        // never share storage.
                        val buffer = ByteArray(length)
                        try {
                            val t0 = if (wantTiming) SystemClock.elapsedRealtime() else 0L
                            val read = conn.bulkTransfer(endpoint, buffer, length, timeout)
                            val t1 = if (wantTiming) SystemClock.elapsedRealtime() else 0L
                            // A zero or negative return leaves data null, so the caller gets null,
                            // or a timing map with null data, rather than an error.
                            if (read <= 0) {
                                Log.w(
                                    TAG,
                                    "bulkIn failed  requested=$length returned=$read"
                                )
                            } else {
                                // Trims the array to the bytes read: 4096 requested and 512
                                // received give a 512-byte array.
                                data = buffer.copyOf(read)
                            }
                            if (wantTiming) {
                                timing =
                                    mapOf(
                                        "startMs" to t0.toDouble(),
                                        "readMs" to t1.toDouble(),
                                        "endMs" to t1.toDouble(),
                                        "bytesRead" to max(0, read),
                                    )
                            }
                        } catch (e: Exception) {
                            error = e
                        }
                        mainHandler.post {
                            if (error != null) {
                                // Only a thrown exception turns into transfer_failed.
                                result.error("transfer_failed", error?.message, null)
                            } else if (timing != null) {
                                result.success(
                                    mapOf(
                                        "data" to data,
                                        "timing" to timing
                                    )
                                )
                            } else {
                                result.success(data)
                            }
                        }
                    }
                }
            }

            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "UsbCameraBridge"
        /**
         * Default for bulkOut and bulkIn when no timeoutMs is passed.
         */
        private const val CONTROL_TIMEOUT_MS = 3000
        /**
         * Also bounds each of the two waits in closeConnection, so a close can wait up to about
         * 30000 ms before giving up.
         */
        private const val BULK_READ_TIMEOUT_MS = 15000

        /** One-line summary of a device's interfaces and their endpoints. */
        @JvmStatic
        fun describeInterfaces(device: UsbDevice): String {
            if (device.interfaceCount == 0) {
                return "no interfaces"
            }
            // Builds entries like "if0 cls255/0/0 eps[bulkIN,bulkOUT]; if1.alt1 cls255/0/0
            // eps[intIN]", adding .alt only for a nonzero alternate setting.
            val builder = StringBuilder()
            val interfaceCount = device.interfaceCount
            for (i in 0 until interfaceCount) {
                val iface = device.getInterface(i)
                if (i > 0) {
                    builder.append("; ")
                }
                builder.append("if")
                builder.append(iface.id)
                if (iface.alternateSetting != 0) {
                    builder.append(".alt")
                    builder.append(iface.alternateSetting)
                }
                builder.append(" cls")
                builder.append(iface.interfaceClass)
                builder.append('/')
                builder.append(iface.interfaceSubclass)
                builder.append('/')
                builder.append(iface.interfaceProtocol)
                builder.append(" eps[")
                val endpointCount = iface.endpointCount
                for (e in 0 until endpointCount) {
                    if (e > 0) {
                        builder.append(',')
                    }
                    val endpoint = iface.getEndpoint(e)
                    builder.append(
                        when (endpoint.type) {
                            UsbConstants.USB_ENDPOINT_XFER_ISOC -> "iso"
                            UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                            UsbConstants.USB_ENDPOINT_XFER_INT -> "int"
                            else -> "ctrl"
                        }
                    )
                    // The direction follows the type with no separator, as in bulkIN.
                    builder.append(if (endpoint.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT")
                }
                builder.append(']')
            }
            return builder.toString()
        }
    }
}
