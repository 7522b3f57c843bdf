/*
 * Gives Dart a Bluetooth serial link through a method channel: listing bonded serial devices,
 * connecting by address, writing bytes and closing. Connecting and disconnecting both raise a
 * generation counter under the lock, and background work holds the token it started with, so a
 * superseded open or reader sees the mismatch and backs out quietly. Opens and writes share one
 * single-thread executor and run in submission order. Each connected socket gets its own reader
 * thread that forwards incoming chunks and reports link loss. Results and channel calls from
 * background threads are posted through the main-looper handler.
 */
package com.solriza.planitearth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Raw Bluetooth serial transport over the Serial Port Profile: opens a
 * paired device and carries bytes between it and Dart.
 * Requires BLUETOOTH_CONNECT on Android 12+.
 */
class BluetoothSerialHandler(private val activity: MainActivity) : MethodCallHandler {
    /** Pushes received bytes and link loss up to Dart. */
    @JvmField var channel: MethodChannel? = null

    /**
     * Main-looper handler used to answer Results and call the channel from executor and reader
     * threads.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs opens and writes in order, so a write sent just after connect waits
     * until that open finishes.
     */
    val executor = Executors.newSingleThreadExecutor()

    /**
     * Guards socket and generation together; each check and swap of the pair happens inside this
     * lock.
     */
    val lock = Any()
    /**
     * The installed link, or null when nothing is open or an open is still in progress.
     */
    var socket: BluetoothSocket? = null
    /**
     * Example: connect takes token 3, then close raises this to 4; when the open finishes, 3
     * differs from 4, so the new socket is closed and the call gets "cancelled".
     */
    var generation = 0

    @SuppressLint("MissingPermission")
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isSupported" -> result.success(
                BluetoothAdapter.getDefaultAdapter() != null
            )

            "pairedSerialDevices" -> {
                // BLUETOOTH_CONNECT is only a runtime permission from Android 12 (S) onward, so
                // older versions skip this check.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    result.error(
                        "no_permission",
                        "Bluetooth connect permission was not granted",
                        null
                    )
                    return
                }
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    // A device without a Bluetooth adapter gets an empty list rather than an
                    // error.
                    result.success(emptyList<Map<String, String>>())
                    return
                }
                val serialDevices = try {
                    // Keep devices named like OnStep, or advertising the
                    // serial port profile.
                    adapter.bondedDevices
                        .filter { device ->
                            val name = device.name.orEmpty()
                            // uuids can be null when no services are cached for a device; the
                            // comparison with true treats that as no serial profile.
                            name.contains("ONSTEP", ignoreCase = true) ||
                                device.uuids?.any { servicePresent ->
                                    servicePresent.uuid == SPP_UUID
                                } == true
                        }
                        .sortedBy { device -> device.name?.lowercase().orEmpty() }
                        .map { device ->
                            mapOf(
                                "address" to device.address,
                                "name" to (device.name ?: device.address)
                            )
                        }
                } catch (error: SecurityException) {
                    // Reading bonded devices or their names can throw SecurityException, reported
                    // with the same code as the explicit permission check.
                    result.error("no_permission", error.message, null)
                    return
                }
                // Produces a log string such as "{address=…, name=…}, {address=…, name=…}" for the
                // sorted list.
                val devices = serialDevices.joinToString { row ->
                    row.entries.joinToString(prefix = "{", postfix = "}") { field ->
                        "${field.key}=${field.value}"
                    }
                }
                Log.i(TAG, "paired serial devices: $devices")
                result.success(serialDevices)
            }

            "connect" -> {
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    result.error(
                        "no_permission",
                        "Bluetooth connect permission was not granted",
                        null
                    )
                    return
                }
                // A missing argument becomes empty after trimming and is rejected just below.
                val address = call.argument<String>("address")?.trim().orEmpty()
                if (address.isEmpty()) {
                    result.error("bad_address", "No Bluetooth address was supplied", null)
                    return
                }
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // A missing adapter and a switched-off adapter are both reported as bluetooth_off.
                if (adapter == null || !adapter.isEnabled) {
                    result.error("bluetooth_off", "Bluetooth is switched off", null)
                    return
                }
                val device = try {
                    // getRemoteDevice throws IllegalArgumentException for a malformed address.
                    adapter.getRemoteDevice(address)
                } catch (error: IllegalArgumentException) {
                    result.error("bad_address", error.message, null)
                    return
                }
                // Closing the previous socket unblocks its reader thread; since the generation has
                // already moved on, that reader exits without emitting "disconnected".
                val token = synchronized(lock) {
                    generation += 1
                    socket?.let { existing ->
                        try { existing.close() } catch (_: Exception) {}
                    }
                    socket = null
                    generation
                }
                // Discovery is cancelled before connecting because an active scan slows RFCOMM
                // connections.
                adapter.cancelDiscovery()
                // The Result is handed to the task and answered later from the main looper.
                executor.execute(OpenTask(device, address, token, result))
            }

            "write" -> {
                // The whole argument must be a byte array, as the standard codec delivers for a
                // Dart Uint8List.
                val bytes = call.arguments as? ByteArray
                if (bytes == null) {
                    result.error("bad_data", "Bluetooth serial write needs bytes", null)
                    return
                }
                executor.execute {
                    try {
                        // Socket and generation are read as one pair under the lock, and
                        // isCurrentSocket then confirms that this socket is still the installed
                        // one.
                        val (current, token) = synchronized(lock) { socket to generation }
                        if (current == null || !isCurrentSocket(current, token)) {
                            throw IllegalStateException("Bluetooth serial is not open")
                        }
                        // The blocking write runs on the executor thread, never on the main
                        // thread.
                        current.outputStream.write(bytes)
                        current.outputStream.flush()
                        handler.post { result.success(null) }
                    } catch (error: Exception) {
                        handler.post {
                            result.error("write_failed", error.message, null)
                        }
                    }
                }
            }

            "close" -> {
                // Succeeds even when nothing was open.
                disconnect()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Raising the generation marks any queued open and any running reader as stale. The socket is
     * detached under the lock, but closed outside it so a slow close does not hold the lock.
     */
    fun disconnect() {
        val existing = synchronized(lock) {
            generation += 1
            socket.also { socket = null }
        }
        try {
            existing?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Both the token and the socket identity must match; a matching token alone is not enough.
     */
    fun isCurrentSocket(candidate: BluetoothSocket, token: Int): Boolean =
        synchronized(lock) { token == generation && socket === candidate }

    private inner class OpenTask(
        private val device: BluetoothDevice,
        private val address: String,
        private val token: Int,
        private val result: Result
    ) : Runnable {
        @SuppressLint("MissingPermission")
        override fun run() {
            // Holds the most recently created socket, so the outer catch can close it even when
            // connect() threw.
            var connected: BluetoothSocket? = null
            try {
                // A failed secure connect falls back to an insecure RFCOMM socket.
                val link = try {
                    // If the secure connect throws, that socket is closed before an insecure one
                    // is tried; a second failure reaches the outer catch.
                    device.createRfcommSocketToServiceRecord(SPP_UUID).also { connected = it; it.connect() }
                } catch (first: Exception) {
                    try { connected?.close() } catch (_: Exception) {}
                    device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).also { connected = it; it.connect() }
                }
                // The link is installed only if no connect or close happened while it was
                // connecting.
                val accepted = synchronized(lock) {
                    if (token != generation) {
                        false
                    } else {
                        socket = link
                        true
                    }
                }
                if (!accepted) {
                    try { link.close() } catch (_: Exception) {}
                    handler.post {
                        result.error("cancelled", "Bluetooth connection was replaced", null)
                    }
                    return
                }
                try {
                    // The reader starts only after the socket is installed, so its first
                    // isCurrentSocket check passes.
                    val reader = Thread(ReadLoop(link, token))
                    reader.name = "planitmount-bluetooth-serial"
                    reader.priority = Thread.NORM_PRIORITY + 1
                    reader.start()
                } catch (error: Exception) {
                    // If the thread cannot start, the slot is cleared only while it still holds
                    // this attempt's link.
                    synchronized(lock) {
                        if (token == generation && socket === link) socket = null
                    }
                    try { link.close() } catch (_: Exception) {}
                    throw error
                }
                // Success is reported only once the reader is running.
                handler.post { result.success(null) }
            } catch (error: Exception) {
                // The slot is cleared only if it still holds this attempt's socket, so a newer
                // connection is left alone.
                synchronized(lock) {
                    if (token == generation && socket === connected) {
                        socket = null
                    }
                }
                try { connected?.close() } catch (_: Exception) {}
                handler.post {
                    result.error(
                        "connect_failed",
                        error.message ?: "Bluetooth serial connection failed",
                        null
                    )
                }
            }
        }
    }

    private inner class ReadLoop(
        private val link: BluetoothSocket,
        private val token: Int
    ) : Runnable {
        override fun run() {
            // One 4096-byte buffer is reused for every read.
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val count = link.inputStream.read(buffer)
                    // A read result of -1 means end of stream; throwing sends it through the same
                    // link-loss path as an I/O error.
                    if (count < 0) throw java.io.EOFException("serial closed")
                    // A replaced link stops reading without reporting anything.
                    if (!isCurrentSocket(link, token)) return
                    // The posted runnable may run after the next read has overwritten the buffer,
                    // so only the bytes read are copied; a 12-byte read gives a 12-byte payload.
                    val payload = buffer.copyOf(count)
                    handler.post {
                        channel?.invokeMethod("bytes", payload)
                    }
                }
            } catch (error: Exception) {
                // A link that was superseded by connect or close exits silently; only loss of the
                // current link clears the slot, closes the socket and sends "disconnected" with
                // the error message.
                val current = synchronized(lock) {
                    token == generation && socket === link
                }
                if (!current) return
                synchronized(lock) {
                    if (socket === link) socket = null
                }
                try { link.close() } catch (_: Exception) {}
                val reason = error.message ?: "Bluetooth serial connection lost"
                handler.post {
                    channel?.invokeMethod("disconnected", reason)
                }
            }
        }
    }

    companion object {
        private const val TAG = "MountClassicBluetooth"

        /** Bluetooth Serial Port Profile service class. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
