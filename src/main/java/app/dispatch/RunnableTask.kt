/*
 * Packs many small deferred actions into one Runnable: an integer kind picks the branch, and
 * target, payload and arg are reinterpreted per branch. The branches are delivering a capture
 * result, routing an activity result or an intent-sender failure through a result registry, and
 * running a Bluetooth serial read loop. Others answer a MethodChannel with bytes or a boolean,
 * forward an event to a sink, notify a listener set, or report a scroll-percentage increase. Some
 * constructors fix the kind; the general one lets the caller pick it, and run() casts the fields
 * back accordingly.
 */
package app.dispatch

import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultCallback
import app.device2.BluetoothConnection
import app.device2.SerialChunkTask
import browser.EngagementCallback
import camera.FrameResult
import capture.CaptureCallback
import contract.ImmediateResult
import core.DelegateHolder
import events.EventSink
import host.HostResultRegistry
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import listeners.ListenerEvent
import listeners.ListenerHolder
import registry.RegisteredCallback
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArraySet

class RunnableTask : Runnable {

    /**
     * Chooses the branch in run(); any value outside 0–7 falls through to the engagement-callback
     * branch.
     */
    val kind: Int
    val target: Any?
    val payload: Any?
    val arg: Int

    constructor(arg: Int, kind: Int, target: Any?, payload: Any?) {
        this.kind = kind
        this.target = target
        this.arg = arg
        this.payload = payload
    }

    /**
     * The m argument is not stored; only the callback, the frame result and arg are kept.
     */
    constructor(target: CaptureCallback, m: CaptureResults, payload: FrameResult, arg: Int) {
        this.kind = 0
        this.target = target
        this.payload = payload
        this.arg = arg
    }

    constructor(target: BluetoothConnection, socket: BluetoothSocket, generation: Int) {
        this.kind = 3
        this.target = target
        this.payload = socket
        this.arg = generation
    }

    constructor(callbackId: Int, callback: MethodChannel.Result, bytes: ByteArray) {
        this.kind = 4
        this.target = callback
        this.payload = bytes
        this.arg = callbackId
    }

    override fun run() {
        when (this.kind) {
            0 -> {
                val r = this.target as CaptureCallback
                val response = this.payload as FrameResult
                // The frame result is converted through CaptureResults.toCaptureResult before the
                // callback sees it, and arg is passed alongside.
                r.onCaptureCompleted(CaptureResults.toCaptureResult(response), this.arg)
            }
            1 -> {
                val registry = this.target as HostResultRegistry
                val rc = this.payload as ImmediateResult
                val resultValue = rc.value
                // Here arg is the request code, mapped to a string key; an unknown code is
                // ignored.
                val key = registry.a.get(this.arg) as String?
                if (key != null) {
                    val callbackHolder = registry.e.get(key) as RegisteredCallback?
                    if (callbackHolder?.callback == null) {
                        // With no callback registered for the key, the result is kept in f for
                        // later pickup and the key is dropped from g.
                        registry.g.remove(key)
                        registry.f[key] = resultValue
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val callback = callbackHolder?.callback as ActivityResultCallback<Any?>
                        // Delivery happens only if the key was actually removed from d, so a key
                        // absent from d gets no callback.
                        val shouldDispatch = registry.d.remove(key)
                        if (shouldDispatch) {
                            callback.onActivityResult(resultValue)
                        }
                    }
                }
            }
            2 -> {
                val registry = this.target as HostResultRegistry
                val error = this.payload as IntentSender.SendIntentException
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", error)
                // The exception travels inside an intent with result code 0
                // (Activity.RESULT_CANCELED), so the caller sees a cancelled intent-sender
                // request.
                registry.dispatchResult(this.arg, 0, intent)
            }
            3 -> {
                val device = this.target as BluetoothConnection
                val mainHandler = device.mainHandler
                val socket = this.payload as BluetoothSocket
                val generation = this.arg
                // One 1024-byte buffer is reused across reads, which is why each chunk is copied
                // before it is posted.
                val buffer = ByteArray(1024)
                try {
                    while (true) {
                        // The loop ends once the connection no longer treats this socket and
                        // generation as current, or at end of stream (-1); zero-byte reads are
                        // skipped.
                        val canRead = device.isCurrent(socket, generation)
                        if (!canRead) break
                        val input: InputStream = socket.inputStream
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        if (bytesRead != 0) {
                            val chunk = buffer.copyOf(bytesRead)
                            mainHandler.post(SerialChunkTask(device, socket, generation, chunk, 0))
                        }
                    }
                    // The close notice (code 11) is posted only if this socket is still current,
                    // so a connection that was replaced meanwhile gets no message.
                    val stillConnected = device.isCurrent(socket, generation)
                    if (stillConnected) {
                        val action = com.mapbox.maps.mapbox_maps.g_2(device, "Bluetooth serial connection closed", 11)
                        mainHandler.post(action)
                    }
                } catch (e: Exception) {
                    // Read errors are likewise reported only for the current socket; otherwise
                    // they are dropped.
                    val stillConnected = device.isCurrent(socket, generation)
                    if (stillConnected) {
                        Log.w("MountClassicBluetooth", "SPP read failed", e)
                        val error = e.message ?: "Bluetooth serial read failed"
                        val action = com.mapbox.maps.mapbox_maps.g_2(device, error, 11)
                        mainHandler.post(action)
                    }
                }
            }
            4 -> {
                val result = this.target as MethodChannel.Result
                val bytes = this.payload as ByteArray
                // A negative arg answers null; otherwise the first arg bytes are sent, e.g. arg 5
                // sends bytes 0–4 of the payload.
                if (this.arg < 0) {
                    result.success(null)
                } else {
                    val copy = bytes.copyOf(this.arg)
                    result.success(copy)
                }
            }
            5 -> {
                val result = this.target as MethodChannel.Result
                val done = this.payload as Ref.IntRef
                // Answers true when arg is non-negative or the counter is positive; arg -1 with a
                // counter of 0 gives false.
                result.success(this.arg >= 0 || done.element > 0)
            }
            6 -> {
                val holder = this.target as DelegateHolder
                val base = holder.delegate as EventSink
                base.dispatch(this.arg, this.payload)
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val callbacks = this.target as CopyOnWriteArraySet<ListenerHolder>
                val callback = this.payload as ListenerEvent
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed
                // during dispatch do not break the loop.
                for (entry in callbacks) {
                    if (!entry.released) {
                        // -1 means no flag is recorded; released entries are skipped entirely.
                        if (this.arg != -1) {
                            entry.flags.add(this.arg)
                        }
                        entry.needsIterationFinished = true
                        callback.invoke(entry.listener)
                    }
                }
            }
            else -> {
                val callback = this.target as EngagementCallback
                val extras = this.payload as Bundle
                val id = this.arg
                callback.onGreatestScrollPercentageIncreased(id, extras)
            }
        }
    }
}
