/*
 * Runs one deferred job chosen by kind on whatever thread executes it: reporting a finished
 * recording to Flutter, connecting Bluetooth RFCOMM, opening a USB camera or USB serial port,
 * reporting a serial write, binding a push profile, or forwarding a render request to a scheduler.
 * Constructors only fill five untyped slots and run() casts them back per kind, so each slot must
 * hold the type its branch expects. Blocking branches post their reply through a Handler instead
 * of answering directly. Several branches compare a captured generation with the owner's current
 * one, so a request overtaken by a newer one is discarded rather than committed.
 */
package com.solriza.planitearth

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
import session.StreamingSession
import com.huawei.hms.push.HmsProfile
import app.dispatch.RunnableDispatcher
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import pipeline.RenderRequest
import pipeline.RenderSink
import pipeline.RenderSpec
import push.PushDispatch
import render.RenderTarget
import reply.PushReply
import com.huawei.hmf.tasks.Tasks

class BackgroundTask : Runnable {
    /**
     * Selects the branch in run(); 0 to 5 have their own branches, and every other value,
     * including the 6 set by the render constructor, falls to the render branch.
     */
    val kind: Int
    /**
     * The slots mean different things per kind; generation, for example, holds the frame count for
     * kind 0, the baud rate for kind 3 and the written byte count for kind 4.
     */
    val data: Any?
    val target: Any?
    val extra: Any?
    val generation: Int
    val result: Any?

    constructor(generation: Int, data: ByteArray, target: MethodChannel.Result, extra: SerialPortController, result: Ref.IntRef) {
        this.kind = 4
        this.generation = generation
        this.data = data
        this.target = target
        this.extra = extra
        this.result = result
    }
    constructor(data: MethodChannel.MethodCallHandler, extra: Parcelable, target: String, generation: Int, result: MethodChannel.Result, kind: Int) {
        this.kind = kind
        this.data = data
        this.extra = extra
        this.target = target
        this.generation = generation
        this.result = result
    }
    constructor(data: Any?, target: Any?, extra: Any?, generation: Int, result: Any?, kind: Int) {
        this.kind = kind
        this.data = data
        this.target = target
        this.extra = extra
        this.generation = generation
        this.result = result
    }
    constructor(data: RenderTarget, target: Pair<*, *>, extra: RenderRequest, result: RenderSink, generation: Int) {
        this.kind = 6
        this.data = data
        this.target = target
        this.extra = extra
        this.result = result
        this.generation = generation
    }

    override fun run() {
        when (kind) {
            0 -> {
                // Path, uri, frame count and stop reason go out as one map; if the bridge has no
                // channel, the report is dropped without error.
                val bridge = data as AstroCameraBridge
                val path = target as String?
                val uri = extra as String?
                val frames = generation
                val stoppedBecause = result as String?
                bridge.channel?.invokeMethod("onRecorded", mapOf(
                    "path" to path, "uri" to uri, "frames" to frames, "stoppedBecause" to stoppedBecause
                ))
            }
            1 -> {
                val handler = data as BluetoothSerialHandler
                val device = extra as BluetoothDevice?
                val slugArg = target as String
                val generationValue = generation
                val resultValue = result as MethodChannel.Result
                // Declared outside the try so the catch can close a socket that connected before a
                // later step threw.
                var socket: BluetoothSocket? = null
                try {
                    val uuid = BluetoothSerialHandler.SPP_UUID
                    val secure = device!!.createRfcommSocketToServiceRecord(uuid)
                    // Fall back to an insecure RFCOMM socket when the secure connect fails
                    val connected = try {
                        secure.connect()
                        secure
                    } catch (first: Exception) {
                        try { secure.close() } catch (ignored: Exception) {}
                        val insecure = device.createInsecureRfcommSocketToServiceRecord(uuid)
                        try {
                            insecure.connect()
                            insecure
                        } catch (second: Exception) {
                            try { insecure.close() } catch (ignored: Exception) {}
                            // If both attempts fail, the insecure failure is rethrown with the
                            // secure one attached as suppressed, so the log shows both causes.
                            second.addSuppressed(first)
                            throw second
                        }
                    }
                    socket = connected
                    // Checked under the handler's lock so that a newer connect or disconnect that
                    // bumped the generation while this thread was blocked in connect wins; the
                    // fresh socket is then closed and never installed.
                    synchronized(handler.lock) {
                        if (generationValue != handler.generation) {
                            connected.close()
                            handler.handler.post(ResultReplier(2, resultValue))
                            return
                        }
                        handler.socket = connected
                    }
                    Log.i("MountClassicBluetooth", "connected to ${device.name ?: slugArg} over RFCOMM/SPP")
                    // The reader is a daemon thread so it does not keep the process alive, and it
                    // starts before the success reply is posted.
                    Thread(RunnableDispatcher(handler, connected, generationValue), "mount-classic-bluetooth-reader").apply {
                        isDaemon = true
                        start()
                    }
                    handler.handler.post(DispatchTask(handler, connected, generationValue, resultValue, 1))
                } catch (e: Exception) {
                    // Each connect attempt already closes its own socket, so this only matters
                    // when connect succeeded and a later step threw.
                    try { socket?.close() } catch (ignored: Exception) {}
                    Log.w("MountClassicBluetooth", "SPP connect failed", e)
                    handler.handler.post(ErrorReplyRunnable(resultValue, e, 1))
                }
            }
            2 -> openUsbCamera()
            3 -> {
                val controller = data as SerialPortController
                val device = extra as UsbDevice
                val slug = target as String
                val baud = generation
                val openResult = result as MethodChannel.Result
                // Any previous port is closed first, so a failed open still leaves the controller
                // without a port.
                controller.closePort()
                val connection = controller.usbManager().openDevice(device)
                // openDevice returns null when the device cannot be opened; the caller is then
                // answered through the main handler.
                if (connection == null) {
                    controller.mainHandler.post(DeferredCallback(controller, openResult, 14))
                } else {
                    try {
                        controller.configurePort(connection, device, slug, baud)
                    } catch (e: Exception) {
                        Log.w(
                            "PlanItUsbSerial",
                            "configure ${SerialPortController.hexId(device.vendorId)}:${SerialPortController.hexId(device.productId)} as " + slug + " failed: " + e.message
                        )
                        connection.close()
                        controller.mainHandler.post(DispatchRunnable(controller, openResult, e, 12))
                        return
                    }
                    controller.connection = connection
                    controller.isOpen = true
                    Thread(DeferredCallback(controller, connection, 16)).apply {
                        name = "UsbSerialReader"
                        start()
                    }
                    Log.i(
                        "PlanItUsbSerial",
                        "opened ${SerialPortController.hexId(device.vendorId)}:${SerialPortController.hexId(device.productId)} as " + slug + " at $baud baud"
                    )
                    controller.mainHandler.post(DeferredCallback(openResult, slug, 15))
                }
            }
            4 -> {
                val written = generation
                val bytes = data as ByteArray
                val resultValue = target as MethodChannel.Result
                val controller = extra as SerialPortController
                val lastWriteResult = result as Ref.IntRef
                // Example: a 64-byte write that reports 64 succeeds with 64, while one that
                // reports 40 fails as "wrote 40 of 64 bytes" with the last transfer result
                // appended.
                if (written == bytes.size) {
                    resultValue.success(written)
                } else {
                    resultValue.error("write_failed", "wrote $written of ${bytes.size} bytes (last=${lastWriteResult.element})", null)
                }
            }
            5 -> {
                val prefs = data as SharedPreferences
                val owner = target as String
                val context = extra as Context
                val generationValue = generation
                val resultValue = result as MethodChannel.Result
                try {
                    // The hmsProfile preference remembers the profile id bound last; a missing
                    // value reads as empty.
                    val profileId = prefs.getString("hmsProfile", "").orEmpty()
                    // With no owner and nothing stored there is nothing to bind or remove, so the
                    // caller is answered without touching the profile API.
                    if (owner.isEmpty() && profileId.isEmpty()) {
                        Handler(Looper.getMainLooper()).post(PushReply(1, resultValue))
                        return
                    }
                    val hms = HmsProfile.getInstance(context)
                    if (!hms.isSupportProfile) {
                        throw IllegalStateException("HMS profile unavailable")
                    }
                    // An old binding for a different owner is removed first: stored a with owner b
                    // deletes a and then adds b, while an empty owner with stored a only deletes
                    // a.
                    if (profileId.isNotEmpty() && profileId != owner) {
                        // Tasks.await blocks this thread until the task finishes and turns a
                        // failed task into an exception, which lands in the catch below.
                        Tasks.await(hms.deleteProfile(profileId))
                        prefs.edit().remove("hmsProfile").commit()
                    }
                    if (owner.isNotEmpty()) {
                        Tasks.await(hms.addProfile(2, owner))
                        prefs.edit().putString("hmsProfile", owner).commit()
                    }
                    // The owner id is saved only if no newer request has advanced
                    // PushDispatch.generation meanwhile, so a slower stale request cannot
                    // overwrite a newer owner.
                    if (PushDispatch.generation.get() == generationValue) {
                        prefs.edit().putString("ownerId", owner).commit()
                    }
                    Handler(Looper.getMainLooper()).post(PushReply(2, resultValue))
                } catch (e: Exception) {
                    // Any failure, including a device without profile support, gets the same
                    // reply; preference writes from steps that already completed stay in place.
                    Log.w("PlanitPush", "HMS profile binding failed (" + e.javaClass.simpleName + ", " + PushDispatch.describeError(e) + ")")
                    Handler(Looper.getMainLooper()).post(PushReply(3, resultValue))
                }
            }
            else -> {
                // The local target shadows the field, so the request pair is read as this.target;
                // its first element must be an Int and its second a RenderSpec.
                val target = data as RenderTarget
                val request = this.target as Pair<*, *>
                val sink = extra as RenderRequest
                val callback = result as RenderSink
                val generationValue = generation
                target.host.scheduler.schedule(request.first as Int, request.second as RenderSpec, sink, callback, generationValue)
            }
        }
    }

    /**
     * Finds an interface with bulk IN and OUT endpoints, opens and claims it, and commits it to
     * the session only if this open is still current. Every outcome is answered through the
     * session's main handler, and the handle for sessionId is released unless the commit
     * succeeded.
     */
    private fun openUsbCamera() {
        val session = data as UsbCameraSession
        val device = target as UsbDevice
        val sessionId = extra as Long?
        val generationValue = generation
        val openResult = result as MethodChannel.Result
        var connection: UsbDeviceConnection? = null
        var openSucceeded = false
        try {
            // Any existing session is detached under the lock; the detached value, if non-null, is
            // closed after the lock is released.
            synchronized(session.lock) {
                session.detachSession()
            }?.let(session::closeConnection)

            var canonicalInterface: UsbInterface? = null
            val inEndpoint = Ref.ObjectRef<UsbEndpoint?>()
            val outEndpoint = Ref.ObjectRef<UsbEndpoint?>()
            val eventEndpoint = Ref.ObjectRef<UsbEndpoint?>()

            for (interfaceIndex in 0 until device.interfaceCount) {
                val candidate = device.getInterface(interfaceIndex)
                var candidateIn: UsbEndpoint? = null
                var candidateOut: UsbEndpoint? = null
                var candidateEvent: UsbEndpoint? = null

                for (endpointIndex in 0 until candidate.endpointCount) {
                    val endpoint = candidate.getEndpoint(endpointIndex)
                    when {
                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            endpoint.direction == UsbConstants.USB_DIR_IN &&
                            candidateIn == null -> candidateIn = endpoint

                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            endpoint.direction == UsbConstants.USB_DIR_OUT &&
                            candidateOut == null -> candidateOut = endpoint

                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT &&
                            endpoint.direction == UsbConstants.USB_DIR_IN &&
                            candidateEvent == null -> candidateEvent = endpoint
                    }
                }

                // The first interface with both bulk directions wins. Its interrupt IN endpoint is
                // preferred, but if it has none, one found on an earlier interface is kept:
                // interface 0 with only an interrupt IN and interface 1 with a bulk pair yields
                // interface 1's pair and interface 0's event endpoint.
                if (candidateIn != null && candidateOut != null) {
                    canonicalInterface = candidate
                    inEndpoint.element = candidateIn
                    outEndpoint.element = candidateOut
                    eventEndpoint.element = candidateEvent ?: eventEndpoint.element
                    break
                }
                if (eventEndpoint.element == null) eventEndpoint.element = candidateEvent
            }

            val iface = canonicalInterface
            // The pending open is cleared only if it still belongs to this generation, so a newer
            // open's state is left alone; the caller receives a description of every interface.
            if (iface == null || inEndpoint.element == null || outEndpoint.element == null) {
                val description = UsbCameraSession.describeInterfaces(device)
                synchronized(session.lock) {
                    if (generationValue == session.openState.generation) {
                        session.openState.pendingName = null
                        session.openState.detachRequested = false
                    }
                }
                HandleRegistry.releaseHandle(sessionId)
                session.mainHandler.post(DispatchRunnable(session, openResult, description, 8))
                return
            }

            val opened = session.usbManager.openDevice(device)
            connection = opened
            // claimInterface with force set to true detaches a kernel driver bound to the
            // interface; on failure the connection is closed and the same pending-state cleanup
            // runs.
            if (opened == null || !opened.claimInterface(iface, true)) {
                opened?.close()
                synchronized(session.lock) {
                    if (generationValue == session.openState.generation) {
                        session.openState.pendingName = null
                        session.openState.detachRequested = false
                    }
                }
                HandleRegistry.releaseHandle(sessionId)
                session.mainHandler.post(DeferredCallback(session, openResult, 13))
                return
            }

            val streamEndpoint = eventEndpoint.element
            val eventThread = streamEndpoint
                ?.let { Thread(DispatchRunnable(session, opened, streamEndpoint, 10)).apply { name = "UsbCameraEvents" } }

            // Only an open that still matches the pending generation may take over the session
            val state = synchronized(session.lock) {
                val openState = session.openState
                // A current generation with a pending name gives COMMITTED, or DETACHED if a
                // detach was requested meanwhile; any other case is SUPERSEDED.
                val commitState = if (generationValue == openState.generation) {
                    val pending = openState.pendingName
                    if (pending != null) {
                        val detachRequested = openState.detachRequested
                        openState.pendingName = null
                        openState.detachRequested = false
                        if (detachRequested) {
                            CommitState.DETACHED
                        } else {
                            openState.committedName = pending
                            CommitState.COMMITTED
                        }
                    } else {
                        CommitState.SUPERSEDED
                    }
                } else {
                    CommitState.SUPERSEDED
                }
                // Session fields are filled and the event reader is started while the lock is
                // held, so other lock holders never see a half-filled session; openSucceeded hands
                // ownership of sessionId to the session.
                if (commitState == CommitState.COMMITTED) {
                    session.connection = opened
                    session.sessionId = sessionId
                    openSucceeded = true
                    session.usbInterface = iface
                    session.bulkInEndpoint = inEndpoint.element
                    session.bulkOutEndpoint = outEndpoint.element
                    session.readThread = eventThread
                    eventThread?.start()
                }
                commitState
            }

            if (state != CommitState.COMMITTED) {
                // A losing open closes its own connection and interface through a temporary
                // StreamingSession without touching the session's current one.
                session.closeConnection(StreamingSession(opened, iface, null, sessionId))
                val (code, message) = if (state == CommitState.DETACHED) {
                    "detached" to "camera left the bus while it was being opened"
                } else {
                    "open_superseded" to "a newer open replaced this one"
                }
                session.mainHandler.post(CameraTask(session, openResult, code, message, 5))
            } else {
                session.mainHandler.post(CameraTask(openResult, inEndpoint, outEndpoint, eventEndpoint, 6))
            }
        } catch (error: Exception) {
            // Pending state is cleared under the same generation rule; after a commit the session
            // is detached and closed, otherwise only the raw connection is closed.
            synchronized(session.lock) {
                if (generationValue == session.openState.generation) {
                    session.openState.pendingName = null
                    session.openState.detachRequested = false
                }
            }
            if (openSucceeded) {
                synchronized(session.lock) {
                    session.detachSession()
                }?.let(session::closeConnection)
            } else {
                connection?.close()
            }
            session.mainHandler.post(DispatchRunnable(session, openResult, error, 9))
        } finally {
            // Runs on every path, so the handle is released whenever no commit happened; after a
            // commit the session keeps it.
            if (!openSucceeded) {
                HandleRegistry.releaseHandle(sessionId)
            }
        }
    }
}
