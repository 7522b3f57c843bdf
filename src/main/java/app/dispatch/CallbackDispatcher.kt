/*
 * Runs one of many completion and callback bodies on a receiver, a captured value and the single
 * argument passed to invoke, choosing the body by the integer kind fixed at construction. Each
 * branch casts the three values to the types it expects, so a dispatcher built with a kind and
 * values that do not match fails with a ClassCastException when invoked. The branches forward
 * coroutine results, remove listeners and handler callbacks, build capture engines, set up
 * materials, run database statements, bin frames, drive a timed exposure and answer Flutter method
 * calls. Branches without their own return yield Unit.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.util.Log
import android.webkit.JsPromptResult
import app.device2.CancelledException
import app.device2.ExposureAction
import app.device2.ExposureController
import app.device2.MonoBinResult
import app.device2.PixelBinner
import app.device2.SensorProfile2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import cameracore.ConfigSource
import cameracore.RunnableTask
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.Texture
import com.solriza.planitearth.AstroCameraBridge
import com.solriza.planitearth.MainActivity
import configs.ConfigEntry
import controllers.ControllerHolder
import controllers.ControllerTask
import dao.DaoBinderA
import dao.DaoBinderB
import dao.DaoBinderC
import dao.DaoBinderD
import dao.DaoBinderE
import dao.DaoBinderF
import dao.DaoCallbackA
import dao.DaoCallbackB
import dao.DaoCallbackC
import dao.DaoCallbackD
import dao.DaoCallbackE
import dao.DaoCallbackF
import dbutil.WorkChangeNotifier
import delivery.ResultReceiver
import futures.ResultCompleter
import handlers.HandlerHolder
import inappupdate.InAppUpdateState
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import materials.MaterialParams
import recorder.CaptureEventListener
import recorderconfig.CaptureConfig
import recorderengine.CaptureEngineWrapper
import recorderengine.CaptureEventArgs
import recorderengine.NativeCaptureEngine
import recorderhost.RecorderHolder
import results.ResultData
import sqlite.SqlConnection
import usecase.ConfigKey
import work.WorkOutputRef
import work.WorkSpecRef
import workdata.DataSerializer
import workstate.WorkStateCodec

// `kind` selects which callback body runs on the captured values.

class CallbackDispatcher(
    private val receiver: Any?,
    private val captured: Any?,
    private val kind: Int)
    : (Any?) -> Any? {

    /**
     * Reads kind on every call, so one instance always runs the same branch. p1 is the value the
     * caller completes with, and in several branches it is a Throwable that is null on success.
     */
    override fun invoke(p1: Any?): Any? {
        // Any kind not matched by 0 to 27, including negative values, falls through to the else
        // branch at the end.
        when (kind) {

                0 -> {
                    val results = receiver as List<CompletableDeferred<Any?>>
                    val job = captured as ErrorReply
                    val failure = p1 as Throwable?
                    if (failure != null) {
                        // On failure every deferred in the batch gets the same throwable, and on
                        // success each completes with Unit.
                        for (r in results) {
                            r.completeExceptionally(failure)
                        }
                    } else {
                        for (r in results) {
                            r.complete(Unit)
                        }
                    }
                    // Removal from job.pending happens in both cases and only after every deferred
                    // is completed. It runs under job.lock, so code that guards that list with the
                    // same lock sees the whole batch leave at once.
                    synchronized(job.lock) { job.pending.removeAll(results) }
                }

                1 -> {
                    // The completion cause is ignored. The job is removed from the registry under
                    // its lock whether it finished normally, failed or was cancelled.
                    val registry = receiver as ListenerRegistry
                    val sink = captured as Job
                    val ignored = p1 as Throwable?
                    synchronized(registry.lock) { registry.listeners.remove(sink) }
                }

                2 -> {
                    val context = receiver as Context
                    val listener = captured as CaptureEventListener
                    val config = p1 as CaptureConfig
                    // config.nativeEngine picks the engine. The native engine gets the Context,
                    // and the wrapper gets the listener's onCaptureEvent as a bound reference, so
                    // its events reach that listener.
                    return if (config.nativeEngine) {
                         NativeCaptureEngine(context, config)
                    } else {
                         CaptureEngineWrapper(config, listener::onCaptureEvent)
                    }
                }

                3 -> {
                    val holder = receiver as RecorderHolder
                    val callback = captured as (Any?) -> Any?
                    val success = p1 as String
                    (holder.session.engine as RecorderEngine).release()
                    // The session's engine is released before the callback runs, so the callback
                    // always sees it already released.
                    callback.invoke(success)
                }

                4 -> {
                    val callback = receiver as (Any?) -> Any?
                    val failure = captured as Ref.ObjectRef<*>
                    // A failure stored in the captured ref takes precedence. The passed exception
                    // is forwarded only when the ref holds null, and the callback receives null if
                    // both are null.
                    val cancellation = p1 as Exception?
                    callback.invoke((failure.element as Throwable?) ?: cancellation)
                }

                5 -> {
                    val wrapper = receiver as CaptureEngineWrapper
                    val err = p1 as Throwable?
                    val args = captured as CaptureEventArgs
                    // Combines the event and data captured earlier with the throwable that arrived
                    // at completion, which may be null.
                    wrapper.fail(args.event, err, args.data)
                }

                6 -> {
                    val merged = receiver as HashMap<ConfigKey, ConfigEntry>
                    val base = captured as ConfigSource
                    val overlay = p1 as ConfigKey
                    // Every key passed in must have an entry in merged. A missing one throws
                    // IllegalArgumentException instead of merging with nothing.
                    val option = merged[overlay] ?: throw IllegalArgumentException("Required value was null.")
                    return overlay.mergeConfigs(base, option.base, option.overlay)
                }

                7 -> {
                    val job = receiver as Job
                    val resultReceiver = captured as ResultReceiver
                    val result = p1 as ResultData
                    // The job is cancelled first, and the result is still handed to the receiver
                    // afterwards.
                    job.cancel(null)
                    resultReceiver.deliver(result)
                }

                8 -> {
                    val texture = receiver as Texture
                    val params = captured as MaterialParams
                    val material = p1 as Material
                    material.setTexture("texture", texture)
                    // Each parameter is divided by 100 before being set, so a metallic of 40
                    // becomes 0.4f. The same material instance is returned after being changed.
                    material.setFloat("metallic", params.metallic / 100f)
                    material.setFloat("roughness", params.roughness / 100f)
                    material.setFloat("reflectance", params.reflectance / 100f)
                    return material
                }

                9 -> {
                    val callback = receiver as DaoCallbackA
                    val binder = captured as DaoBinderA
                    val connection = p1 as SqlConnection
                    // Branches 9 to 12, 15 and 16 share one shape. The callback's dao runs against
                    // the given connection with the captured binder, and the branch yields Unit.
                    callback.dao.execute(connection, binder)
                }

                10 -> {
                    val callback = receiver as DaoCallbackB
                    val binder = captured as DaoBinderB
                    val connection = p1 as SqlConnection
                    callback.dao.execute(connection, binder)
                }

                11 -> {
                    val callback = receiver as DaoCallbackC
                    val binder = captured as DaoBinderC
                    val connection = p1 as SqlConnection
                    callback.dao.execute(connection, binder)
                }

                12 -> {
                    val callback = receiver as DaoCallbackD
                    val binder = captured as DaoBinderD
                    val connection = p1 as SqlConnection
                    callback.dao.execute(connection, binder)
                }

                13 -> {
                    val state = receiver as WorkSpecRef
                    val id = captured as String
                    val connection = p1 as SqlConnection
                    // The captured WorkSpecRef is encoded to an int for the state column. The
                    // finally block closes the statement even when binding or stepping throws, and
                    // the branch returns whatever the change notifier returns for this connection.
                    val statement = connection.prepare("UPDATE workspec SET state=? WHERE id=?")
                    try {
                        statement.bindInt(1, WorkStateCodec.encode(state))
                        statement.bindText(2, id)
                        statement.step()
                        return WorkChangeNotifier.notifyChanged(connection)
                    } finally {
                        statement.close()
                    }
                }

                14 -> {
                    val output = receiver as WorkOutputRef
                    val id = captured as String
                    val connection = p1 as SqlConnection
                    // Follows the same steps as branch 13 but writes the serialized output as a
                    // blob. It sends no change notification and returns Unit.
                    val statement = connection.prepare("UPDATE workspec SET output=? WHERE id=?")
                    try {
                        statement.bindBlob(1, DataSerializer.encode(output))
                        statement.bindText(2, id)
                        statement.step()
                        return Unit
                    } finally {
                        statement.close()
                    }
                }

                15 -> {
                    val callback = receiver as DaoCallbackE
                    val binder = captured as DaoBinderE
                    val connection = p1 as SqlConnection
                    callback.dao.execute(connection, binder)
                }

                16 -> {
                    val callback = receiver as DaoCallbackF
                    val binder = captured as DaoBinderF
                    val connection = p1 as SqlConnection
                    callback.dao.execute(connection, binder)
                }

                17 -> {
                    // The runnable is removed from the handler whatever the cause, so no pending
                    // post of it stays queued.
                    val holder = receiver as HandlerHolder
                    val runnable = captured as RunnableTask
                    val cancellation = p1 as Throwable?
                    holder.handler.removeCallbacks(runnable)
                }

                18 -> {
                    val requestId = receiver as String?
                    val bridge = captured as AstroCameraBridge
                    val update = p1 as Map<String, Any?>
                    // Nothing is posted when requestId is null. Otherwise a mutable copy of the
                    // update gets the requestId key, overwriting any entry of that name, and the
                    // task is posted to the bridge's main handler.
                    if (requestId != null) {
                        val payload = update.toMutableMap()
                        payload["requestId"] = requestId
                        bridge.mainHandler.post(com.mapbox.maps.mapbox_maps.g_2(bridge, payload, 7))
                    }
                }

                19 -> {
                    val profile = receiver as SensorProfile2
                    val binner = captured as PixelBinner
                    val frame = p1 as ByteBuffer
                    var source = frame
                    // When the profile declares a header, a duplicate of the frame is positioned
                    // past it and sliced. The caller's buffer keeps its own position, and the
                    // binner sees only the bytes after the header. For example, a 1000-byte frame
                    // at position 0 with headerBytes 16 gives a 984-byte slice.
                    if (profile.pixels.getInt("headerBytes") > 0) {
                  		var view = source.duplicate()
                  		view.position(profile.pixels.getInt("headerBytes"))
                  		source = view.slice()
                  	}
                    return binner.binFrame(source)
                }

                20 -> {
                    val log = receiver as ArrayList<Any?>
                    val bins = captured as MonoBinResult
                    val computed = p1 as Int
                    // Appends one formatted line per call, taking the transfer count from the
                    // captured result and the computed count from the argument.
                    log.add("setup sent: ${bins.transfers} transfers, $computed of them computed")
                }

                21 -> {
                    val box = receiver as Ref.ObjectRef<ExposureController?>
                    val cancelled = captured as () -> Any?
                    val rawCancelled = p1 as () -> Any?
                    val ctrl = box.element ?: return "ASI174 timed controller unavailable"
                    // Both cancel functions are combined into one ExposureAction. It is called
                    // directly as cancel() and is also passed into every wait below.
                    val cancel = ExposureAction(rawCancelled, cancelled, 0)
                    val timing = ctrl.lastTiming
                    // The checks run in order: controller present, running with a long-mode
                    // timing, then not cancelled. Each refusal returns a message string, and only
                    // a full exposure returns null.
                    if (!ctrl.running || timing == null || !timing.longMode) return "ASI174 timed exposure is not configured"
                    if (cancel()) return "cancelled"
                    try {
                        // Flag 11 is set before timing starts. Every exit path below, including
                        // cancellation and unexpected throwables, attempts to clear it.
                        ctrl.setExposureFlag(11, 1, true)
                        val started = System.nanoTime() / 1000000L
                        // Waits in steps of 100000 passed to sleepWithCancel until elapsed
                        // milliseconds reach timing.microseconds / 1000. With 5000000
                        // microseconds, the loop leaves at the first check where elapsed is at
                        // least 5000. Because elapsed is taken before the wait, one more step has
                        // already run by then.
                        while (true) {
                            // elapsed time is taken before each wait
                            val elapsed = (System.nanoTime() / 1000000L - started).coerceAtLeast(0L)
                            ExposureController.sleepWithCancel(cancel, ctrl, 100000L)
                            if (elapsed < timing.microseconds / 1000L) {
                                continue
                            }
                            break
                        }
                        // The trailing wait is a multiple of 200000. The multiplier is 1 below
                        // 30000000 microseconds, 2 below 100000000, 4 below 200000000 and 5
                        // otherwise, so a 50000000 exposure waits 400000.
                        ExposureController.sleepWithCancel(cancel, ctrl, (when {
                            timing.microseconds < 30000000L -> 1L
                            timing.microseconds < 100000000L -> 2L
                            timing.microseconds < 200000000L -> 4L
                            else -> 5L
                        }) * 200000L)
                        ctrl.setExposureFlag(11, 1, false)
                        return null
                    } catch (e: CancelledException) {
                        // Cancellation tries to clear the flag and marks the controller not
                        // running only if that clear throws.
                        runCatching { ctrl.setExposureFlag(11, 1, false) }.onFailure { ctrl.running = false }
                        return "cancelled"
                    } catch (e: Exception) {
                        // Any other Exception stops the controller before attempting the clear and
                        // returns a failure string. Non-Exception throwables are rethrown after
                        // the same clear attempt.
                        ctrl.running = false
                        runCatching { ctrl.setExposureFlag(11, 1, false) }.onFailure { ctrl.running = false }
                        return "ASI174 timed exposure failed"
                    } catch (t: Throwable) {
                        runCatching { ctrl.setExposureFlag(11, 1, false) }.onFailure { ctrl.running = false }
                        throw t
                    }
                }

                22 -> {
                    val activity = receiver as MainActivity
                    val relayResult = captured as MethodChannel.Result
                    val status = p1 as Boolean
                    // A false status clears the pending AR output path. Either way the status goes
                    // back through the Flutter result, and the branch returns what success
                    // returns.
                    if (!status) activity.pendingArOutputPath = null
                    else MainActivity.mainlandBuildRequired
                    return relayResult.success(status)
                }

                23 -> {
                    // Delegates entirely to the static helper, passing the three values cast to
                    // the types it takes.
                    return WebChromeClientProxyApi.WebChromeClientImpl.j(receiver as WebChromeClientProxyApi.WebChromeClientImpl, captured as JsPromptResult, p1 as ResultCompat)
                }

                24 -> {
                    val state = receiver as InAppUpdateState
                    val activity = captured as Activity
                    val info = p1 as p5.a_2
                    // Returns early unless info.c is 3 and the state's flowStatus is 1, and the
                    // flow starts only when a launcher is set. A SendIntentException is logged and
                    // not rethrown, so the branch still yields Unit.
                    if (info.c != 3) return Unit
                    if (state.flowStatus != 1) return Unit
                    try {
                        if (state.launcher != null) p5.e_2.c(info, activity, p5.l_2.a(1))
                    } catch (e: IntentSender.SendIntentException) {
                        Log.e("in_app_update", "Could not start update flow", e)
                    }
                }

                25 -> {
                    val state = receiver as InAppUpdateState
                    val result = captured as MethodChannel.Result
                    val info = p1 as p5.a_2
                    // The info is stored on the state before the reply is built.
                    state.updateInfo = info
                    val imm = Pair<String, Any?>("updateAvailability", info.c)
                    val immA = Pair<String, Any?>("immediateAllowed", info.b(p5.l_2.a(1)) != null)
                    // Precondition lists are unwrapped with !!, so a null element throws
                    // NullPointerException before any reply is sent.
                    val immAP = Pair<String, Any?>("immediateAllowedPreconditions", (info.a(p5.l_2.a(1)) as Iterable<Int?>).map { it!! }.toList())
                    val flexA = Pair<String, Any?>("flexibleAllowed", info.b(p5.l_2.a(0)) != null)
                    val flexAP = Pair<String, Any?>("flexibleAllowedPreconditions", (info.a(p5.l_2.a(0)) as Iterable<Int?>).map { it!! }.toList())
                    // mapOf keeps insertion order, so the ten keys reach success in the order
                    // listed.
                    result.success(mapOf(imm, immA, immAP, flexA, flexAP, Pair("availableVersionCode", info.b), Pair("installStatus", info.d), Pair("packageName", info.a), Pair("clientVersionStalenessDays", info.e), Pair("updatePriority", info.f)))
                }

                26 -> {
                    val deferred = receiver as Deferred<*>
                    val resume = captured as CompletableDeferred<Any?>
                    // p1 is the completion cause of the deferred. getCompleted below throws
                    // IllegalStateException if that deferred has not yet completed, so this branch
                    // is valid only once it has.
                    val throwable = p1 as Throwable?
                    if (throwable != null) {
                        // A CancellationException cancels the target with the same cause, and any
                        // other throwable completes it exceptionally.
                        if (throwable is CancellationException) resume.cancel(throwable) else resume.completeExceptionally(throwable)
                    } else {
                        // The completed value is read only when no throwable was passed in.
                        val v = deferred.getCompleted()
                        resume.complete(v)
                    }
                }

                27 -> {
                    val completer = receiver as ResultCompleter
                    val sink = captured as Deferred<*>
                    val throwable = p1 as Throwable?
                    if (throwable != null) {
                        // Uses the same mapping as branch 26 onto a ResultCompleter: cancel
                        // without a cause, fail with the throwable, or complete with the
                        // deferred's value.
                        if (throwable is CancellationException) completer.cancel() else completer.fail(throwable)
                    } else {
                        val value = sink.getCompleted()
                        completer.complete(value)
                    }
                }

                else -> {
                    // Runs for every kind outside 0 to 27. The cause is ignored, and the task is
                    // released from the holder's queue in all cases.
                    val holder = receiver as ControllerHolder
                    val task = captured as ControllerTask
                    val throwable = p1 as Throwable?
                    holder.queue.release(task)
                }
            }
        // Reached by every branch without its own return, so those branches yield Unit.
        return Unit
    }
}
