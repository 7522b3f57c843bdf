/*
 * Routes each value a flow emits to one of seven branches chosen by kind, which is fixed at
 * construction. The delegate and owner fields hold that branch's collaborators as untyped values
 * and are cast back inside emit. Kinds 0 to 3 act on the value directly: they wake availability
 * waiters, track a device session and camera status, update a map layer's source, or send a
 * message. Kinds 4 and 5 can end collection early by throwing AbortFlowException. Any other kind
 * runs an action and then forwards the value to a downstream collector.
 */
package app.dispatch2

import android.util.Log

import camera.CacheKey
import camera.CameraStatus
import com.mapbox.geojson.Point
import endpoint.Endpoint
import mapping.PointLayer
import transport.Message
import transport.Transport

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.launch

/**
 * Flow collector whose handling of each emitted value is selected by [kind].
 */
class FlowEmitDispatcher : FlowCollector<Any?> {
    /**
     * Selects the branch in emit; the two-argument constructor always sets 6, which has no branch
     * of its own and so takes the else branch.
     */
    val kind: Int
    val delegate: Any?
    val owner: Any?

    constructor(downstream: FlowCollector<Any?>, action: suspend (Any?) -> Any?) {
        kind = 6
        delegate = downstream
        owner = action
    }

    /**
     * Kind is chosen by the caller, so delegate and owner must match the casts of that branch or
     * emit throws ClassCastException.
     */
    constructor(emitsDownstream: Any?, predicate: Any?, kind: Int) {
        this.kind = kind
        delegate = emitsDownstream
        owner = predicate
    }

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                value as CacheKey
                // Only a key whose value equals the watched string completes the waiters; every
                // other key is ignored.
                if (value.value == delegate as String) {
                    Log.d("CXCP", "$value has become available! Notifying listeners...")
                    (owner as AvailabilityMonitor).waiters.forEach { it.complete(Unit) }
                }
            }

            1 -> {
                when (value) {
                    is DeviceOpened -> {
                        val consumer = (delegate as Ref.ObjectRef<DeviceSession>).element
                        val device = value.device
                        // Holding the lock makes the state check and the device assignment one
                        // step, so a session that is closing or closed never gets a new device or
                        // update task.
                        synchronized(consumer.lock) {
                            val state = consumer.state
                            if (state != SessionState.CLOSING && state != SessionState.CLOSED) {
                                consumer.device = device
                                consumer.scope.launch(block = DeviceUpdateTask(consumer, null))
                            }
                        }
                    }
                    is DeviceClosing -> (delegate as Ref.ObjectRef<DeviceSession>).element.closeDevice()
                    is DeviceFailed -> {
                        (delegate as Ref.ObjectRef<DeviceSession>).element.closeDevice()
                        val controller = owner as CameraHandle
                        synchronized(controller.lock) {
                            if (!controller.isClosed()) {
                                val error = value.error
                                if (error != null) {
                                    controller.lastError = error
                                    val code = error.code
                                    // Error codes 1, 2 and 6 are reported as DISCONNECTED and
                                    // every other code as ERROR; a failure that carries no error
                                    // is reported as CLOSED.
                                    if (code == 6 || (code == 1 || code == 2)) {
                                        controller.status = CameraStatus.DISCONNECTED
                                        Log.d("CXCP", "$controller is disconnected")
                                    } else {
                                        controller.status = CameraStatus.ERROR
                                        Log.d("CXCP", "$controller encountered error: $error")
                                    }
                                } else {
                                    controller.status = CameraStatus.CLOSED
                                }
                                // Shutdown and the state-change notice run only when the handle
                                // was not already closed, and they still run inside its lock.
                                controller.connection.shutdown()
                                controller.notifyStateChanged()
                            }
                        }
                    }
                }
            }

            2 -> {
                value as Point
                (delegate as PointLayer).apply {
                    // When the layer has no source, the point is dropped.
                    source?.update(value)
                }
            }

            3 -> {
                value as Message
                val transport = delegate as Transport
                // Every message goes to the single endpoint held in owner.
                transport.send(owner as Endpoint, value)
            }

            // Emits while the predicate holds, then aborts the flow.
            4 -> {
                if ((delegate as suspend (Any?) -> Boolean)(value)) {
                    (owner as FlowCollector<Any?>).emit(value)
                } else {
                    // Passing this collector lets the flow operator that installed it recognise
                    // the abort as its own.
                    throw AbortFlowException(this)
                }
            }

            // Stores the first matching value and aborts the flow.
            5 -> {
                if ((delegate as suspend (Any?) -> Boolean)(value)) {
                    (owner as Ref.ObjectRef<Any?>).element = value
                    // Whoever holds the reference reads the match after the abort ends collection;
                    // if nothing matches, the element keeps its earlier value.
                    throw AbortFlowException(this)
                }
            }

            // Runs the action before passing the value downstream.
            else -> {
                (owner as suspend (Any?) -> Any?)(value)
                (delegate as FlowCollector<Any?>).emit(value)
            }
        }
    }
}
