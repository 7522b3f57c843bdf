/*
 * Runs one of several device jobs, chosen by kind: a recording callback, a Bluetooth SPP connect,
 * a USB camera open, a USB serial open, a write-result reply, an HMS profile binding, and a
 * forwarded call. The four untyped inputs and count mean different things for each kind, so each
 * secondary constructor fixes which argument lands in which slot. Most jobs end by posting a
 * follow-up task to a main-looper handler rather than answering the MethodChannel result on the
 * calling thread. Kinds 1, 2 and 5 carry a generation number in count and compare it with shared
 * state to detect that a newer request has started.
 */
package app.device2

import a5.q4_2
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.util.Pair
import app.dispatch.DispatchTask
import app.dispatch.RunnableTask
import app.push.PushIds
import app.reply.ResultTask
import app.usb.UsbSession
import com.huawei.hms.push.HmsProfile
import com.mapbox.maps.mapbox_maps.g_2
import com.solriza.planitearth.AstroCameraBridge
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import s1.K_2
import w1.A_2
import w1.r_2
import w1.w_2

/** Work posted by the device handlers to a thread or handler; [kind] selects the job. */
class DeviceTask(
    val input1: Any?,
    val input2: Any?,
    val input3: Any?,
    val count: Int,
    val input4: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Builds a kind-4 task: data goes to input1, result to input2, serial to input3 and lastWrite
     * to input4. The kind-4 branch of run reads input1, input2, input4 and count, and does not
     * read input3.
     */
    constructor(
        count: Int,
        data: ByteArray,
        result: MethodChannel.Result,
        serial: UsbSerialBridge,
        lastWrite: Ref.IntRef,
    ) : this(data, result, serial, count, lastWrite, 4)

    /**
     * Swaps the argument order so that name lands in input2 and parcelable in input3. This matches
     * kinds 1 and 3, which read a device from input3 and a string from input2.
     */
    constructor(
        handler: MethodChannel.MethodCallHandler,
        parcelable: Parcelable?,
        name: String?,
        count: Int,
        result: MethodChannel.Result,
        kind: Int,
    ) : this(handler, name, parcelable, count, result, kind)

    /**
     * Always builds kind 6, which run handles in its else branch together with any other kind
     * outside 0 to 5.
     */
    constructor(
        listener: K_2,
        parameters: Pair<*, *>,
        loadInfo: r_2,
        mediaLoad: w_2,
        count: Int,
    ) : this(listener, parameters, loadInfo, count, mediaLoad, 6)

    /**
     * Closes any earlier session, picks a USB interface with bulk IN and bulk OUT endpoints, then
     * opens and claims it. Under camera.lock it decides whether this open still owns the pending
     * slot, and stores the session only then. Every outcome, including exceptions, posts exactly
     * one task to mainHandler carrying result. The token is released unless the controller has
     * taken ownership of it.
     */
    private fun openCamera() {
        val camera = input1 as UsbCameraController
        val device = input2 as UsbDevice
        // The token may be null. On commit it is stored in camera.token; on every other path it is
        // released.
        val token = input3 as Long?
        val generation = count
        val result = input4 as MethodChannel.Result
        // true once the controller owns the connection and the token
        var committed = false
        var connection: UsbDeviceConnection? = null
        try {
            // The stale session is taken while holding the lock but closed after the lock is
            // released.
            val stale = synchronized(camera.lock) { camera.takeSession() }
            if (stale != null) {
                camera.closeSession(stale)
            }
            val bulkIn = Ref.ObjectRef<UsbEndpoint?>()
            val bulkOut = Ref.ObjectRef<UsbEndpoint?>()
            val events = Ref.ObjectRef<UsbEndpoint?>()
            var usbInterface: UsbInterface? = null
            // The first interface that has both a bulk IN and a bulk OUT endpoint wins, and only
            // the first endpoint of each direction is kept. Example: interface 0 holds only an
            // interrupt IN endpoint and interface 1 holds bulk IN and OUT but no interrupt
            // endpoint; the bulk endpoints then come from interface 1 and the event endpoint from
            // interface 0.
            for (index in 0 until device.interfaceCount) {
                val candidate = device.getInterface(index)
                var interruptIn: UsbEndpoint? = null
                var candidateIn: UsbEndpoint? = null
                var candidateOut: UsbEndpoint? = null
                for (endpointIndex in 0 until candidate.endpointCount) {
                    val endpoint = candidate.getEndpoint(endpointIndex)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.direction == UsbConstants.USB_DIR_IN && candidateIn == null) {
                            candidateIn = endpoint
                        } else if (endpoint.direction == UsbConstants.USB_DIR_OUT && candidateOut == null) {
                            candidateOut = endpoint
                        }
                    } else if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT
                        && endpoint.direction == UsbConstants.USB_DIR_IN && interruptIn == null
                    ) {
                        interruptIn = endpoint
                    }
                }
                if (candidateIn != null && candidateOut != null) {
                    usbInterface = candidate
                    bulkIn.element = candidateIn
                    bulkOut.element = candidateOut
                    // An interrupt endpoint on the chosen interface takes precedence over one
                    // remembered from an earlier interface.
                    events.element = interruptIn ?: events.element
                    break
                }
                // This fills the event endpoint only once, so the earliest interface that has an
                // interrupt IN endpoint is the one used as the fallback.
                if (events.element == null) {
                    events.element = interruptIn
                }
            }
            // With no usable interface, the method clears the pending state for its own
            // generation, releases the token, and posts UsbTask kind 9 with a description of the
            // device.
            if (usbInterface == null || bulkIn.element == null || bulkOut.element == null) {
                val description = UsbCameraController.describe(device)
                synchronized(camera.lock) {
                    val state = camera.openState
                    if (generation == state.generation) {
                        state.pending = null
                        state.detached = false
                    }
                }
                UsbOpenTokens.release(token)
                camera.mainHandler.post(UsbTask(camera, result, description, 9))
                return
            }
            connection = camera.usbManager().openDevice(device)
            // Passing true to claimInterface forces the claim. The connection is closed here
            // because it is never stored when opening or claiming fails.
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                if (connection != null) {
                    connection.close()
                }
                synchronized(camera.lock) {
                    val state = camera.openState
                    if (generation == state.generation) {
                        state.pending = null
                        state.detached = false
                    }
                }
                UsbOpenTokens.release(token)
                camera.mainHandler.post(g_2(camera, result, 18))
                return
            }
            val eventEndpoint = events.element
            val eventThread: Thread?
            if (eventEndpoint != null) {
                eventThread = Thread(UsbTask(camera, connection, eventEndpoint, 11))
                eventThread.name = "UsbCameraEvents"
            } else {
                eventThread = null
            }
            // SUPERSEDED results when the generation has moved on or nothing is pending. DETACHED
            // results when pending is set and the detached flag is raised. Otherwise pending
            // becomes state.current and the result is COMMITTED. Whenever a pending entry of this
            // generation is consumed, pending and detached are both reset.
            val outcome = synchronized(camera.lock) {
                val state = camera.openState
                val current: OpenOutcome
                if (generation == state.generation) {
                    val pending = state.pending
                    if (pending != null) {
                        val detached = state.detached
                        state.pending = null
                        state.detached = false
                        if (detached) {
                            current = OpenOutcome.DETACHED
                        } else {
                            state.current = pending
                            current = OpenOutcome.COMMITTED
                        }
                    } else {
                        current = OpenOutcome.SUPERSEDED
                    }
                } else {
                    current = OpenOutcome.SUPERSEDED
                }
                // All session fields are written, and the event thread started, under the same
                // lock, so other code that holds camera.lock never sees a half-filled session.
                if (current == OpenOutcome.COMMITTED) {
                    camera.connection = connection
                    camera.token = token
                    committed = true
                    camera.usbInterface = usbInterface
                    camera.bulkIn = bulkIn.element
                    camera.bulkOut = bulkOut.element
                    camera.eventThread = eventThread
                    eventThread?.start()
                }
                current
            }
            // A losing open wraps its connection, interface and token in a UsbSession and closes
            // it. The result receives an error code and a message chosen by the outcome.
            if (outcome != OpenOutcome.COMMITTED) {
                camera.closeSession(UsbSession(connection, usbInterface, null, token))
                val reason = if (outcome == OpenOutcome.DETACHED) {
                    "detached" to "camera left the bus while it was being opened"
                } else {
                    "open_superseded" to "a newer open replaced this one"
                }
                camera.mainHandler.post(DispatchTask(camera, result, reason.first, reason.second, 11))
            } else {
                // The caller receives the Ref holders for the chosen endpoints.
                camera.mainHandler.post(DispatchTask(result, bulkIn, bulkOut, events, 12))
            }
        } catch (e: Exception) {
            // Pending state is cleared only for this generation, so a failure here cannot cancel a
            // newer open.
            synchronized(camera.lock) {
                val state = camera.openState
                if (generation == state.generation) {
                    state.pending = null
                    state.detached = false
                }
            }
            // After commit, the connection is owned by the controller's session, so the session is
            // taken and closed. Before commit, only the raw connection exists.
            if (committed) {
                val session = synchronized(camera.lock) { camera.takeSession() }
                if (session != null) {
                    camera.closeSession(session)
                }
            } else if (connection != null) {
                connection.close()
            }
            camera.mainHandler.post(UsbTask(camera, result, e, 10))
        } finally {
            // A committed token now belongs to camera.token, so only an uncommitted token is
            // released here.
            if (!committed) {
                UsbOpenTokens.release(token)
            }
        }
    }

    /**
     * Kinds 0 to 5 have their own branches. Every other value, including the 6 set by the Pair
     * constructor, falls to else.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Sends onRecorded with path, uri, frame count and stop reason. The call is
                // skipped silently when the bridge has no channel.
                val bridge = input1 as AstroCameraBridge
                val path = input2 as String?
                val uri = input3 as String?
                val frames = count
                val stoppedBecause = input4 as String?
                val channel = bridge.channel
                if (channel != null) {
                    channel.invokeMethod(
                        "onRecorded",
                        mapOf(
                            "path" to path,
                            "uri" to uri,
                            "frames" to frames,
                            "stoppedBecause" to stoppedBecause,
                        ),
                    )
                }
            }

            1 -> {
                // Connects to SPP_UUID over a secure RFCOMM socket first and falls back to an
                // insecure one. If both fail, the insecure attempt's exception is thrown with the
                // secure attempt's exception attached as suppressed.
                val mount = input1 as MountClassicBluetooth
                val device = input3 as BluetoothDevice?
                val fallbackName = input2 as String?
                val generation = count
                val result = input4 as MethodChannel.Result
                var socket: BluetoothSocket? = null
                try {
                    // A null device throws NullPointerException here. The outer catch turns it
                    // into an ErrorReply.
                    device!!
                    val uuid = MountClassicBluetooth.SPP_UUID
                    val secure = device.createRfcommSocketToServiceRecord(uuid)
                    val connected = try {
                        secure.connect()
                        secure
                    } catch (e: Exception) {
                        try {
                            secure.close()
                        } catch (ignored: Exception) {
                        }
                        // fall back to an insecure RFCOMM socket
                        val insecure = device.createInsecureRfcommSocketToServiceRecord(uuid)
                        try {
                            insecure.connect()
                            insecure
                        } catch (retry: Exception) {
                            try {
                                insecure.close()
                            } catch (ignored: Exception) {
                            }
                            retry.addSuppressed(e)
                            throw retry
                        }
                    }
                    socket = connected
                    // If mount.generation no longer equals this task's generation, the new socket
                    // is closed and ResultTask 3 is posted instead of storing it. Because
                    // synchronized is inline, the return exits run itself.
                    synchronized(mount.lock) {
                        if (generation != mount.generation) {
                            connected.close()
                            mount.mainHandler.post(ResultTask(3, result))
                            return
                        }
                        mount.socket = connected
                    }
                    val name = device.name
                    Log.i(
                        "MountClassicBluetooth",
                        "connected to " + (name ?: fallbackName) + " over RFCOMM/SPP",
                    )
                    // The reader is a daemon thread and receives the generation. It starts only
                    // after the socket is stored in mount.socket.
                    val reader = Thread(RunnableTask(mount, connected, generation), "mount-classic-bluetooth-reader")
                    reader.isDaemon = true
                    reader.start()
                    mount.mainHandler.post(SocketTask(mount, connected, generation, result, 1))
                } catch (e: Exception) {
                    // socket is non-null only after a connect succeeded, so this closes a
                    // connected socket when a later step throws.
                    if (socket != null) {
                        try {
                            socket.close()
                        } catch (ignored: Exception) {
                        }
                    }
                    Log.w("MountClassicBluetooth", "SPP connect failed", e)
                    mount.mainHandler.post(ErrorReply(result, e, 1))
                }
            }

            2 -> openCamera()

            3 -> {
                // Opens a USB serial port at baudRate baud with the given driver string, closing
                // any open port first. A null connection posts g_2 kind 19. A configure failure
                // logs vendor and product ids, closes the connection and posts UsbTask kind 14.
                val serial = input1 as UsbSerialBridge
                val device = input3 as UsbDevice
                val driver = input2 as String?
                val baudRate = count
                val result = input4 as MethodChannel.Result
                serial.closePort()
                val connection = serial.usbManager().openDevice(device)
                if (connection == null) {
                    serial.mainHandler.post(g_2(serial, result, 19))
                } else {
                    try {
                        serial.configure(connection, device, driver, baudRate)
                    } catch (e: Exception) {
                        val vendor = UsbSerialBridge.hex(device.vendorId)
                        val product = UsbSerialBridge.hex(device.productId)
                        val message = e.message
                        Log.w("OrbitUsbSerial", "configure $vendor:$product as $driver failed: $message")
                        connection.close()
                        serial.mainHandler.post(UsbTask(serial, result, e, 14))
                        return
                    }
                    // The connection and the running flag are set before the reader thread starts.
                    serial.connection = connection
                    serial.running = true
                    val reader = Thread(g_2(serial, connection, 21))
                    reader.name = "UsbSerialReader"
                    reader.start()
                    Log.i(
                        "OrbitUsbSerial",
                        "opened " + UsbSerialBridge.hex(device.vendorId) + ":" + UsbSerialBridge.hex(device.productId) +
                            " as " + driver + " at " + baudRate + " baud",
                    )
                    serial.mainHandler.post(g_2(result, driver, 20))
                }
            }

            4 -> {
                // Answers on the calling thread. It reports success only when every byte was
                // written. Example: 10 of 16 bytes gives write_failed with "wrote 10 of 16 bytes
                // (last=n)", where n is lastWrite.element.
                val written = count
                val data = input1 as ByteArray
                val result = input2 as MethodChannel.Result
                val lastWrite = input4 as Ref.IntRef
                if (written == data.size) {
                    result.success(written)
                } else {
                    val message = "wrote " + written + " of " + data.size + " bytes (last=" + lastWrite.element + ")"
                    result.error("write_failed", message, null)
                }
            }

            5 -> {
                // Keeps the HMS profile in step with ownerId, keeping the bound id under the
                // hmsProfile preference. If both ownerId and the stored id are empty, it posts
                // ResultTask 6 and does nothing else. Any exception, including an unsupported
                // profile, is logged and answered with ResultTask 8. On success it answers with
                // ResultTask 7.
                val prefs = input1 as SharedPreferences
                val ownerId = input2 as String
                val context = input3 as Context
                val generation = count
                val result = input4 as MethodChannel.Result
                // A null preference value is treated like the empty default.
                var stored = ""
                try {
                    val string = prefs.getString("hmsProfile", "")
                    if (string != null) {
                        stored = string
                    }
                    if (ownerId.isEmpty() && stored.isEmpty()) {
                        Handler(Looper.getMainLooper()).post(ResultTask(6, result))
                    } else {
                        val profile = HmsProfile.getInstance(context)
                        if (!profile.isSupportProfile) {
                            throw IllegalStateException("HMS profile unavailable")
                        }
                        // Example: the stored id is "a" and ownerId is empty. The "a" profile is
                        // deleted and the key removed, and no new profile is added.
                        if (stored.isNotEmpty() && stored != ownerId) {
                            q4_2.b(profile.deleteProfile(stored))
                            prefs.edit().remove("hmsProfile").commit()
                        }
                        if (ownerId.isNotEmpty()) {
                            q4_2.b(profile.addProfile(2, ownerId))
                            prefs.edit().putString("hmsProfile", ownerId).commit()
                        }
                        // The ownerId preference is written only if PushIds.generation has not
                        // moved since this task was made. The profile work above runs either way.
                        if (PushIds.generation.get() == generation) {
                            prefs.edit().putString("ownerId", ownerId).commit()
                        }
                        Handler(Looper.getMainLooper()).post(ResultTask(7, result))
                    }
                } catch (e: Exception) {
                    Log.w(
                        "OrbitPush",
                        "HMS profile binding failed (" + e.javaClass.simpleName + ", " + PushIds.describe(e) + ")",
                    )
                    Handler(Looper.getMainLooper()).post(ResultTask(8, result))
                }
            }

            else -> {
                // Casts the Pair's first value to Int and its second to A_2 before forwarding them
                // with loadInfo, mediaLoad and count. Other value types throw ClassCastException
                // here.
                val listener = input1 as K_2
                val parameters = input2 as Pair<*, *>
                val loadInfo = input3 as r_2
                val mediaLoad = input4 as w_2
                listener.b.h.u(parameters.first as Int, parameters.second as A_2, loadInfo, mediaLoad, count)
            }
        }
    }
}
