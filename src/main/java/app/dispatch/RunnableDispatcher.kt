/*
 * Wraps one of several small tasks in a Runnable so it can be posted or run later. A type code
 * chosen at construction selects the branch, and an int and two objects carry that branch's data.
 * Two constructors set the code themselves, 0 for the job-and-result form and 1 for a Bluetooth
 * socket read loop, while the general constructor takes the code explicitly. The read loop posts
 * each chunk, and then the close or error message, through the connection's handler, so those
 * tasks run on the handler's thread rather than the reading thread.
 */
package app.dispatch

import B.n_2

import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.browser.customtabs.EngagementSignalsCallback
import androidx.media3.common.util.ListenerSet

import com.solriza.planitearth.BluetoothSerialHandler
import com.solriza.planitearth.DeferredCallback
import com.solriza.planitearth.DispatchTask

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CopyOnWriteArraySet

import kotlin.jvm.internal.Ref

/**
 * Runnable that performs one of several small tasks, selected by [caller1].
 */
class RunnableDispatcher : Runnable {
    /**
     * Selects the branch in run; values outside 0 to 6 run the final branch.
     */
    val caller1: Int
    val callee: Any?
    val substate: Int
    /**
     * Second payload; the type it must have depends on caller1, and it is cast with no prior
     * check.
     */
    val cost: Any?

    constructor(substate: Int, caller1: Int, callee: Any?, cost: Any?) {
        // The first parameter is substate and the second is the selector, so call sites must not
        // swap the two ints.
        this.caller1 = caller1
        this.callee = callee
        this.substate = substate
        this.cost = cost
    }

    /**
     * Fixes the selector to 0; run later converts the stored result with n_2.d and passes it, with
     * the id, to the job's d.
     */
    constructor(job: R.p_2, params: n_2, currentResult: E.j0_2, id: Int) {
        this.caller1 = 0
        this.callee = job
        this.cost = currentResult
        this.substate = id
    }

    constructor(connection: BluetoothSerialHandler, socket: BluetoothSocket, id: Int) {
        this.caller1 = 1
        this.callee = connection
        this.cost = socket
        this.substate = id
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.caller1) {
            0 -> {
                val key = this.callee as R.p_2
                val data = this.cost as E.j0_2
                key.d(n_2.d(data), this.substate)
            }
            1 -> {
                val connection = this.callee as BluetoothSerialHandler
                val handler: Handler = connection.handler
                val socket = this.cost as BluetoothSocket
                val id: Int = this.substate
                // One 1024-byte buffer is reused for every read, so a single read yields at most
                // 1024 bytes.
                val buffer = ByteArray(1024)

                try {
                    // The socket and id are checked before every read, so the loop stops on its
                    // next pass once the connection has moved on to another socket.
                    while (connection.isCurrentSocket(socket, id)) {
                        val bytesRead = socket.inputStream.read(buffer)
                        // read returns -1 at end of stream, which leaves the loop and leads to the
                        // closed notice below.
                        if (bytesRead < 0) {
                            break
                        }
                        if (bytesRead != 0) {
                            // Copies only the bytes read, for example 300 of the 1024, so the next
                            // read can reuse the buffer while the posted task keeps its own chunk;
                            // zero-byte reads post nothing.
                            val chunk = buffer.copyOf(bytesRead)
                            handler.post(DispatchTask(connection, socket, id, chunk, 0))
                        }
                    }

                    // Report the end of the stream only while this connection is still the current one
                    if (connection.isCurrentSocket(socket, id)) {
                        handler.post(DeferredCallback(connection, "Bluetooth serial connection closed", 6))
                    }
                } catch (e: Exception) {
                    // Handle only if the connection is still valid
                    if (connection.isCurrentSocket(socket, id)) {
                        Log.w("MountClassicBluetooth", "SPP read failed", e)
                        // A null exception message falls back to fixed text, so the callback
                        // always receives a string.
                        handler.post(DeferredCallback(connection, e.message ?: "Bluetooth serial read failed", 6))
                    }
                }
            }

            2 -> {
                val methodResult = this.callee as MethodChannel.Result
                val counter = this.cost as Ref.IntRef
                // Replies true when substate is zero or more or the counter is positive; substate
                // -1 with counter 0 replies false.
                methodResult.success(this.substate >= 0 || counter.element > 0)
            }
            3 -> {
                val registry: ActivityResultRegistry = this.callee as ActivityResultRegistry
                val obj: Any? = (this.cost as ActivityResultContract.SynchronousResult<*>).value
                // Maps the request code to its key; an unregistered code leads to no action at
                // all.
                val key = registry.rcToKey.get(this.substate) as String?
                if (key != null) {
                    val activityResult = registry.keyToCallback.get(key)
                    if (activityResult?.callback == null) {
                        // With no callback registered, the result is parked in
                        // registry.parsedPendingResults until one is.
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults.put(key, obj)
                    } else {
                        val callback = activityResult.callback as ActivityResultCallback<Any?>
                        // The callback fires only if the key was still pending in launchedKeys,
                        // so a launch delivers at most once.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onActivityResult(obj)
                        }
                    }
                }
            }

            4 -> {
                val registry: ActivityResultRegistry = this.callee as ActivityResultRegistry
                val exception = this.cost as IntentSender.SendIntentException?
                val intent: Intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                // Result code 0 is Activity.RESULT_CANCELED; the intent carries the send
                // exception, which may be null, under the sender-request action.
                registry.dispatchResult(this.substate, 0, intent)
            }

            5 -> {
                ((this.callee as L.w0_2).d as m2.e_2).j(this.substate, this.cost)
            }

            6 -> {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed
                // while events run do not change this pass.
                val value = this.callee as CopyOnWriteArraySet<ListenerSet.ListenerHolder<Any?>>
                val value1 = this.cost as ListenerSet.Event<Any?>
                for (listener in value) {
                    // Released listeners are skipped. A flag of -1 means no flag is added.
                    if (!listener.released) {
                        val flag = this.substate
                        if (flag != -1) {
                            listener.flagsBuilder.add(flag)
                        }
                        // The flag is set to true before value1 runs for the listener.
                        listener.needsIterationFinishedEvent = true
                        value1.invoke(listener.listener)
                    }
                }
            }
            else -> {
                (this.callee as EngagementSignalsCallback).onGreatestScrollPercentageIncreased(this.substate, this.cost as Bundle)
            }
        }
    }
}
