/*
 * Adapts one single-argument function type to many small callbacks. The constructor captures a
 * receiver, an argument and an integer kind, and each call to invoke picks a branch by kind. That
 * branch casts the captured values and the incoming value to the types it expects, then runs.
 * Branches settle coroutine deferreds, remove entries from collections under a lock, run SQL
 * updates on the workspec table, set Sceneform material parameters, and answer Flutter method
 * channel calls with in-app update data. Kinds with no branch of their own, including any negative
 * kind, fall to the final branch, and a kind paired with values of the wrong type fails with
 * ClassCastException at its first cast.
 */
package app.dispatch

import B.H0_2
import B.f2_2
import B.l1_2

import Y4.r7_2

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.util.Log
import android.webkit.JsPromptResult

import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.Texture

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi

import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

/**
 * Single-argument callback that runs one of several small actions, selected by [kind],
 * on the captured [receiver] and [argument].
 */
class LambdaDispatcher : (Any?) -> Any? {
    /**
     * Selects the branch in invoke and is fixed at construction, so one instance runs the same
     * branch on every call.
     */
    val kind: Int
    /**
     * First captured value; like argument, the type it must have depends on kind.
     */
    val receiver: Any?
    val argument: Any?

    constructor(receiver: Any?, argument: Any?, kind: Int) {
        // The constructor takes receiver and argument first and kind last, so call sites must pass
        // kind as the third value.
        this.kind = kind
        this.receiver = receiver
        this.argument = argument
    }

    /**
     * Casts to generic types such as List or CompletableDeferred check only the outer class at
     * runtime, so a wrong element type shows up later, where an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?): Any? {
        when (this.kind) {
            0 -> {
                // Every deferred in the list gets the same outcome: a non-null error fails them
                // all, and a null one completes them all with Unit.
                val locked = receiver as List<kotlinx.coroutines.CompletableDeferred<Unit>>
                val channels = argument as l1_2
                val error = result as Throwable?

                if (error != null) {
                    for (e in locked) e.completeExceptionally(error)
                } else {
                    for (e in locked) e.complete(Unit)
                }

                // Removal comes after completion and runs while holding the lock on channels.d, so
                // the deferreds are already settled when they leave channels.f; removeAll drops
                // every matching occurrence.
                synchronized(channels.d) { channels.f.removeAll(locked) }
                return Unit
            }
            1 -> {
                val owner = receiver as f2_2
                val listener = argument as kotlinx.coroutines.Job
                // Removes the job from owner.w while holding the lock on owner.k; the incoming
                // value is not read in this branch.
                synchronized(owner.k) { owner.w.remove(listener) }
                return Unit
            }
            2 -> {
                val owner = receiver as Context
                val recorder = argument as M7.l_2
                val config = result as T7.d_2

                // When config.i is true, the context and config go to V7.f_2 and the recorder is
                // not used; otherwise the recorder's onCaptureEvent is wrapped as a function
                // reference and handed to V7.m_2.
                if (config.i) return V7.f_2(owner, config)

                return V7.m_2(config, I.v_2(2, recorder, M7.l_2::class.java, "onCaptureEvent", "onCaptureEvent(Lcom/llfbandit/record/record/recorder/engine/CaptureEngine;Lcom/llfbandit/record/record/recorder/engine/CaptureEvent;)V", 0, 1))
            }
            3 -> {
                val owner = receiver as U7.h_2
                val callback = argument as (Any?) -> Any?
                val value = result as String?

                (owner.a.d as H0_2).H()
                // H() on owner.a.d runs before the callback, and the string, which may be null, is
                // passed on unchanged.
                callback(value)
                return Unit
            }
            4 -> {
                val key = receiver as (Any?) -> Any?
                val loader = argument as Ref.ObjectRef<*>
                // The throwable held in loader.element takes priority, and the incoming exception
                // is used only when the element is null; with element E1 and result E2, the key
                // receives E1.
                val error = result as Exception?

                key((loader.element as Throwable?) ?: error)
                return Unit
            }
            5 -> {
                val owner = receiver as V7.m_2
                val listener = argument as V7.l_2
                val error = result as Throwable?

                val event = listener as V7.k
                // The listener must be a V7.k at runtime; its a and b fields surround the error in
                // the call to owner.c, and a null error is passed through as is.
                owner.c(event.a, error, event.b)
                return Unit
            }
            6 -> {
                val owner = receiver as HashMap<Any?, Any?>
                val indicator = argument as R.G_2
                val composedData = result as L.a1_2

                // The incoming value is used as the map key; a missing key, or one mapped to null,
                // throws IllegalArgumentException instead of reaching the call below.
                val indexedEntry = owner[composedData] ?: throw IllegalArgumentException("Required value was null.")
                val indexedData = indexedEntry as X.d_2

                // Returns whatever composedData.r yields for the indicator and the stored entry's
                // a and b fields.
                return composedData.r(indicator, indexedData.a, indexedData.b)
            }
            7 -> {
                val owner = receiver as kotlinx.coroutines.Job
                val stateDescription = argument as ca.y_2
                // cancel(null) cancels the job with a default cancellation cause; the captured
                // description must be a ca.x_2 at runtime for the hand-off that follows.
                val delegate = result as Y2.c_2

                // The owner is cancelled before the delegate is handed on.
                owner.cancel(null)
                (stateDescription as ca.x_2).d(delegate)
                return Unit
            }
            8 -> {
                val shader = receiver as Texture
                val shapeDraw = argument as b9.a_2
                val view = result as Material

                // Sets the material parameter named texture and returns the same material object.
                view.setTexture("texture", shader)
                // Each stored value is divided by 100, so 50 becomes 0.5f and 100 becomes 1.0f,
                // for metallic, roughness and reflectance alike.
                view.setFloat("metallic", shapeDraw.c / 100.0f)
                view.setFloat("roughness", shapeDraw.d / 100.0f)
                view.setFloat("reflectance", shapeDraw.e / 100.0f)
                return view
            }
            9 -> {
                val owner = receiver as ba.c_2
                val generatorWorker = argument as R.v0_2
                // Removes pending posts of the runnable from owner.a; the incoming value is not
                // read here.
                owner.a.removeCallbacks(generatorWorker)
                return Unit
            }
            10 -> {
                val dao = receiver as c3.c_2
                val entity = argument as c3.a_2
                val connection = result as y2.a_2
                // Kinds 10 to 13, 16 and 17 share one shape: the captured object's b field gets
                // the connection and the entity through c, and the branches differ only in the
                // cast types.
                dao.b.c(connection, entity)
                return Unit
            }
            11 -> {
                val dao = receiver as c3.e_2
                val entity = argument as c3.d_2
                val connection = result as y2.a_2
                dao.b.c(connection, entity)
                return Unit
            }
            12 -> {
                val dao = receiver as c3.i_2
                val entity = argument as c3.g_2
                val connection = result as y2.a_2
                dao.b.c(connection, entity)
                return Unit
            }
            13 -> {
                val dao = receiver as c3.l_2
                val entity = argument as c3.k
                val connection = result as y2.a_2
                dao.b.c(connection, entity)
                return Unit
            }
            14 -> {
                val state = receiver as U2.H_2
                val id = argument as String
                val db = result as y2.a_2
                // Placeholder 1 takes the state converted by Z4.E_2.f and placeholder 2 takes the
                // id; the branch returns what a5.Q_2.a reports after the statement runs.
                val statement = db.w0("UPDATE workspec SET state=? WHERE id=?")
                val changed = try {
                    statement.b(1, Z4.E_2.f(state))
                    statement.s(2, id)
                    statement.s0()
                    a5.Q_2.a(db)
                } finally {
                    // Closing in finally releases the statement even when binding or executing
                    // throws, and the exception then propagates out of invoke.
                    statement.close()
                }
                return changed
            }
            15 -> {
                val output = receiver as U2.j_2
                val id = argument as String
                val db = result as y2.a_2
                val statement = db.w0("UPDATE workspec SET output=? WHERE id=?")
                try {
                    // The output is converted by r7_2.c before it is bound to placeholder 1;
                    // unlike kind 14, this branch returns Unit.
                    statement.c(1, r7_2.c(output))
                    statement.s(2, id)
                    statement.s0()
                } finally {
                    statement.close()
                }
                return Unit
            }
            16 -> {
                val dao = receiver as c3.t_2
                val entity = argument as c3.p_2
                val connection = result as y2.a_2
                dao.b.c(connection, entity)
                return Unit
            }
            17 -> {
                val dao = receiver as c3.v_2
                val entity = argument as c3.u_2
                val connection = result as y2.a_2
                dao.b.c(connection, entity)
                return Unit
            }
            18 -> {
                val owner = receiver as WebChromeClientProxyApi.WebChromeClientImpl
                val promptResult = argument as JsPromptResult
                val message = result as ResultCompat<*>
                // Delegates to the static j helper on WebChromeClientImpl with the client, the
                // prompt result and the incoming ResultCompat, and returns its value.
                return WebChromeClientProxyApi.WebChromeClientImpl.j(
                    owner,
                    promptResult,
                    message
                )
            }
            19 -> {
                val owner = receiver as k9.f_2
                val context = argument as Activity
                val result1 = result as p5.a_2
                // The flow starts only when result1.c is 3, owner.g is 1 and owner.i is set; in
                // every other case the branch returns without action.
                if (result1.c == 3) {
                    val updateType = owner.g
                    if (updateType != null && updateType.toInt() == 1) {
                        try {
                            if (owner.i != null) {
                                // Launches through p5.e_2.c with the activity and type l_2.a(1); a
                                // SendIntentException is logged under in_app_update and not
                                // rethrown.
                                p5.e_2.c(result1, context, p5.l_2.a(1))
                            }
                        } catch (e: IntentSender.SendIntentException) {
                            Log.e("in_app_update", "Could not start update flow", e)
                        }
                    }
                }
                return Unit
            }
            20 -> {
                val owner = receiver as k9.f_2
                val channelResult = argument as MethodChannel.Result
                val inAppUpdateResult = result as p5.a_2
                // owner.h is set before success is called, so it holds this result even if
                // building the reply map throws.
                owner.h = inAppUpdateResult
                // Each allowed flag is true when b returns non-null for the matching type, 1 for
                // immediate and 0 for flexible; the precondition lists are copied into new lists.
                channelResult.success(
                    mapOf(
                        "updateAvailability" to inAppUpdateResult.c,
                        "immediateAllowed" to (inAppUpdateResult.b(p5.l_2.a(1)) != null),
                        "immediateAllowedPreconditions" to
                            (inAppUpdateResult.a(p5.l_2.a(1)) as Iterable<Int>).map { it }.toList(),
                        "flexibleAllowed" to (inAppUpdateResult.b(p5.l_2.a(0)) != null),
                        "flexibleAllowedPreconditions" to
                            (inAppUpdateResult.a(p5.l_2.a(0)) as Iterable<Int>).map { it }.toList(),
                        "availableVersionCode" to inAppUpdateResult.b,
                        "installStatus" to inAppUpdateResult.d,
                        "packageName" to inAppUpdateResult.a,
                        "clientVersionStalenessDays" to inAppUpdateResult.e,
                        "updatePriority" to inAppUpdateResult.f
                    )
                )
                return Unit
            }
            21 -> {
                val owner = receiver as kotlinx.coroutines.Deferred<*>
                val callback = argument as kotlinx.coroutines.CompletableDeferred<Any?>
                val exception = result as Throwable?

                if (exception != null) {
                    // Cancellation goes to cancel(). Any other failure goes to completeExceptionally(). Success completes
                    // the callback with owner.getCompleted().
                    if (exception is CancellationException) {
                        callback.cancel(exception)
                    } else {
                        callback.completeExceptionally(exception)
                    }
                } else {
                    // Reached only when no throwable was reported, so the deferred has completed
                    // and getCompleted returns its value, which may be null.
                    val completed = owner.getCompleted()
                    callback.complete(completed)
                }
                return Unit
            }
            22 -> {
                val flow = receiver as w0.i_2
                val owner = argument as kotlinx.coroutines.Deferred<*>
                val exception = result as Throwable?

                if (exception != null) {
                    // Cancellation, failure and success map to c(), d() and b() respectively.
                    // Success carries owner.getCompleted().
                    if (exception is CancellationException) {
                        flow.c()
                    } else {
                        flow.d(exception)
                    }
                } else {
                    flow.b(owner.getCompleted())
                }
                return Unit
            }
            else -> {
                // Handles kind 23 and above and any negative kind by passing group to ref.b.c.
                val ref = receiver as x.g_2
                val group = argument as x.f_2

                ref.b.c(group)
                return Unit
            }
        }
    }
}
