/*
 * Packs three untyped arguments and an integer kind into one Runnable, so that many small,
 * unrelated jobs can be handed to executors, handlers and future listeners; run then casts the
 * arguments back according to kind. The kinds cover reply and state delivery, method-channel
 * calls, connection failure cleanup, camera observer removal, work scheduling inside a Processor,
 * emoji font loading, capture request submission, map download progress, image classification,
 * payment and USB bridge calls. Some kinds chain into others: kind 9 builds a kind 8 runnable as
 * the listener of a worker future, and kind 26 posts a kind 27 or kind 28 runnable back to the
 * main handler. Only the branch matching kind runs on each call.
 */
package dispatch

import common.CoroutineUtils
import common.FontProviderLookup
import common.LoadCallback
import common.Status

import actions.ActionRunnable
import bridge.LogLevel
import bridge.MethodChannelPlugin
import capture.CaptureSession
import capture.ConfigBuilder
import config.CaptureRequest
import connection.ConnectionManager
import core.CameraEntry
import core.ListCallbackHolder
import core.ReplyTarget
import core.TaskRunnable
import kotlinx.coroutines.Job
import emoji.FontMetadataLoader
import emoji.LoadCallbackAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import futures.FutureHandle
import ids.WorkIds
import storage.RecordingOutput
import androidx.work.Logger
import plugin.EntryApplier
import plugin.IntentHandler
import processing.ProcessingSession
import reasons.ChangeReason
import reply.Reply
import request.Request
import scheduling.ProcessorHolder
import session.SessionHost
import source.ConnectionFailure
import source.ConnectionResult
import source.ConnectionSource
import startup.EmojiInit
import state.StateUpdate
import tasks.CompletionSource
import work.ExecutionListener
import work.Processor
import work.StartStopToken
import work.WorkSpecLookup
import work.WorkerLaunch
import work.WorkerWrapper
import workspec.WorkSpec
import wrapper.WrapperBuilder

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.alipay.sdk.app.PayTask
import com.google.mlkit.vision.common.InputImage
import com.mapbox.common.LifecycleMonitorAndroid
import com.mapbox.common.LifecycleMonitoringState
import com.mapbox.common.TileRegionEstimateProgress
import com.mapbox.common.TileRegionLoadProgress
import com.mapbox.maps.StylePackLoadProgress
import com.mapbox.maps.mapbox_maps.offline.OfflineController
import com.mapbox.maps.mapbox_maps.offline.TileStoreController
import com.solriza.planitearth.AlipayBridge
import com.solriza.planitearth.AstroCameraBridge
import com.solriza.planitearth.ResultReplier2
import com.solriza.planitearth.FujiStateException
import com.solriza.planitearth.EafUsbBridge
import com.solriza.planitearth.EfwUsbBridge
import com.solriza.planitearth.ImageClassifier
import com.solriza.planitearth.ErrorReplyTask
import com.solriza.planitearth.ResultReplyTask
import com.solriza.planitearth.ResultReplier
import com.solriza.planitearth.ResultHandler

import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor

/** Runnable that runs one of several tasks, chosen by [kind], on the three stored arguments. */
class DispatchRunnable(
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val kind: Int
) : Runnable {
    /**
     * Stores target, request and payload in that order, so run reads them as the first, second and
     * third argument of whichever kind is passed.
     */
    constructor(target: ReplyTarget, tracker: RequestTracker, request: Request, payload: Any?, kind: Int) : this(
        target,
        request,
        payload,
        kind
    )

    /**
     * Fixes the kind at 13, which submits the request to the session's target and settles the
     * completer with the outcome.
     */
    constructor(session: CaptureSession, request: CaptureRequest, completer: Completer) : this(
        session,
        request,
        completer,
        13
    ) {
        val emptyMap = Collections.EMPTY_MAP
    }

    /**
     * Fixes the kind at 16, the ProcessingSession counterpart of kind 13.
     */
    constructor(session: ProcessingSession, request: CaptureRequest, completer: Completer) : this(
        session,
        request,
        completer,
        16
    ) {
        val emptyMap = Collections.EMPTY_MAP
    }

    /**
     * The casts in each branch must match what was stored for that kind; a runnable built with the
     * wrong argument types fails with ClassCastException here rather than when it was created.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val target = firstArg as ReplyTarget
                val request = secondArg as Request?
                val reply = thirdArg as Reply?
                target.handleReply(RequestTracker.keyOf(request), reply)
                return
            }

            1 -> {
                // Same shape as kind 0, but delivers a state update instead of a reply.
                val target = firstArg as ReplyTarget
                val request = secondArg as Request?
                val update = thirdArg as StateUpdate?
                target.handleStateUpdate(RequestTracker.keyOf(request), update)
                return
            }

            2 -> {
                val handler = firstArg as IntentHandler
                val intent = secondArg as Intent?
                val completion = thirdArg as CompletionSource
                // The finally block completes the completion source with null even when
                // handleIntent throws, so a waiter is released; the exception still propagates out
                // of run afterwards.
                try {
                    handler.handleIntent(intent)
                } finally {
                    completion.complete(null)
                }
                return
            }

            3 -> {
                val plugin = firstArg as MethodChannelPlugin
                val method = secondArg as String
                val arguments = thirdArg as HashMap<*, *>?
                val channel = plugin.methodChannel
                // When the plugin has no channel, the call is dropped and a warning naming the
                // method is logged, instead of throwing.
                if (channel != null) {
                    channel.invokeMethod(method, arguments)
                } else {
                    plugin.log(
                        LogLevel.WARNING,
                        "invokeMethodUIThread: tried to call method on closed channel: " + method
                    )
                }
                return
            }

            4 -> {
                val host = firstArg as SessionHost
                val source = secondArg as ConnectionSource?
                val outcome = thirdArg as ConnectionResult
                val manager = host.connectionManager
                // The outcome must be a ConnectionFailure; any other ConnectionResult fails the
                // cast.
                val cause = (outcome as ConnectionFailure).cause
                val current = manager.current
                // The reference comparison means only a failure from the source the manager
                // currently holds clears it; a failure arriving from an older source leaves the
                // current connection untouched.
                if (current != null && source === current.source) {
                    manager.current = null
                    // current is cleared before finish is called, and the same cause is passed
                    // both to finish and to the ActionRunnable of kind 8 that goes with it.
                    ConnectionManager.finish(manager, current, false, cause, ActionRunnable(manager, cause, 8), 2)
                }
                return
            }

            5 -> {
                val error = firstArg as Throwable?
                val callback = secondArg as ListCallbackHolder
                val items = thirdArg as List<*>?
                if (error != null) {
                    callback.listener.onError(error)
                } else {
                    callback.listener.onResult(items)
                }
                return
            }

            6 -> {
                val cameras = firstArg as ArrayList<*>
                val observer = secondArg as androidx.lifecycle.Observer<Any>?
                val cameraId = thirdArg as String?
                try {
                    // Picks the first entry whose id equals cameraId; every entry is cast to
                    // CameraEntry, so a list holding another type fails the cast.
                    val camera = cameras.firstOrNull { entry ->
                        (entry as CameraEntry).cameraId() == cameraId
                    } as CameraEntry?
                    if (camera != null) {
                        val cameraState = camera.cameraState
                        if (cameraState != null) {
                            // The observer is removed only when a matching camera exists and its
                            // state is non-null; otherwise nothing happens.
                            cameraState.removeObserver(observer)
                            return
                        }
                    }
                    return
                } catch (e: IllegalArgumentException) {
                }
                return
            }

            7 -> {
                val previousStatus = firstArg as Status
                val currentStatus = secondArg as Status
                val reason = thirdArg as ChangeReason
                throw NullPointerException()
            }

            8 -> {
                val processor = firstArg as Processor
                val future = secondArg as FutureHandle
                val wrapper = thirdArg as WorkerWrapper
                // Defaults to true, so if waiting on the future is interrupted or the work failed
                // with an exception, listeners are told the work needs rescheduling.
                var needsReschedule = true
                try {
                    // This runnable is installed by kind 9 as a listener on the same future, so
                    // the future has finished by the time get is called.
                    needsReschedule = future.delegate.get() as Boolean
                } catch (e: InterruptedException) {
                } catch (e: ExecutionException) {
                }
                synchronized(processor.lock) {
                    val id = WorkIds.generationalId(wrapper.workSpec)
                    val workSpecId = id.workSpecId
                    // The worker is removed only if the registered entry is this very wrapper; a
                    // newer wrapper stored under the same id is left in place.
                    if (processor.getWorker(workSpecId) === wrapper) {
                        processor.removeWorker(workSpecId)
                    }
                    Logger.get().debug(
                        Processor.TAG,
                        Processor::class.java.simpleName + " " + workSpecId + " executed; reschedule = " + needsReschedule
                    )
                    // Listeners are notified while the processor lock is still held, each with the
                    // generational id and the reschedule flag.
                    val listeners = processor.listeners
                    val size = listeners.size
                    var i = 0
                    while (i < size) {
                        val listener = listeners.get(i)
                        i++
                        (listener as ExecutionListener).onExecuted(id, needsReschedule)
                    }
                }
                return
            }

            9 -> {
                val holder = firstArg as ProcessorHolder
                val token = secondArg as StartStopToken
                // holder.processor must be a Processor; the rest of this branch reads its lock,
                // database, executors and maps.
                val processor = holder.processor as Processor
                val id = token.id
                val workSpecId = id.workSpecId
                val tags = ArrayList<String>()
                // The lookup runs inside one database transaction; the same tags list is later
                // handed to the WrapperBuilder.
                val workSpec = processor.database.runInTransaction(
                    WorkSpecLookup(processor, tags, workSpecId, 0)
                ) as WorkSpec?
                if (workSpec == null) {
                    Logger.get().warning(Processor.TAG, "Didn't find WorkSpec for id " + id)
                    processor.taskExecutor.callbackExecutor.execute(TaskRunnable(processor, id, 5))
                } else {
                    // The inner synchronized on the same lock re-enters a monitor this thread
                    // already holds, which JVM monitors allow without blocking.
                    synchronized(processor.lock) {
                        val isEnqueued = synchronized(processor.lock) {
                            processor.getWorker(workSpecId) != null
                        }
                        if (isEnqueued) {
                            val tokens = processor.workRuns.get(workSpecId) as MutableSet<StartStopToken>
                            // Requires that a registered worker always has a non-empty token set,
                            // since next throws on an empty one. Example: if the stored tokens
                            // carry generation 3, a new token of generation 3 joins the set and
                            // shares the running work, while a token of generation 4 gets a
                            // TaskRunnable of kind 5 instead.
                            if (tokens.iterator().next().id.generation == id.generation) {
                                tokens.add(token)
                                Logger.get().debug(Processor.TAG, "Work " + id + " is already enqueued for processing")
                            } else {
                                processor.taskExecutor.callbackExecutor.execute(TaskRunnable(processor, id, 5))
                            }
                            return
                        }
                        // A stored WorkSpec whose generation differs from the token's is not
                        // started; the same kind 5 TaskRunnable is posted.
                        if (workSpec.generation != id.generation) {
                            processor.taskExecutor.callbackExecutor.execute(TaskRunnable(processor, id, 5))
                            return
                        }
                        val builder = WrapperBuilder(
                            processor.context,
                            processor.configuration,
                            processor.taskExecutor,
                            processor,
                            processor.database,
                            workSpec,
                            tags
                        )
                        val wrapper = WorkerWrapper(builder)
                        // The launch gets its own Job added to the task executor's dispatcher, so
                        // the worker runs under a fresh job rather than a shared one.
                        val future = CoroutineUtils.launchFuture(
                            wrapper.taskExecutor.coroutineDispatcher.plus(Job()),
                            WorkerLaunch(wrapper, null)
                        )
                        // Kind 8 is the cleanup step: once the future finishes it removes the
                        // wrapper and notifies the execution listeners.
                        val listener = DispatchRunnable(processor, future, wrapper, 8)
                        val executor = processor.taskExecutor.callbackExecutor
                        future.delegate.addListener(listener, executor)
                        // Both maps are filled before the lock is released, so a concurrent kind 9
                        // for the same id finds the worker and takes the already-enqueued path.
                        processor.enqueuedWork.put(workSpecId, wrapper)
                        val tokens = HashSet<StartStopToken>()
                        tokens.add(token)
                        processor.workRuns.put(workSpecId, tokens)
                    }
                    // Logged only on the path that falls through; the early returns inside the
                    // lock skip this message.
                    Logger.get().debug(Processor.TAG, Processor::class.java.simpleName + ": processing " + id)
                }
                return
            }

            10 -> {
                val init = firstArg as EmojiInit
                val callback = secondArg as LoadCallback
                val executor = thirdArg as ThreadPoolExecutor
                try {
                    // A null lookup result becomes a RuntimeException, which the catch below turns
                    // into a failure callback.
                    val fontConfig = FontProviderLookup.lookup(init.context as Context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = fontConfig.metadataLoader as FontMetadataLoader
                    // The executor is assigned under the loader's own lock before load is called,
                    // so the load sees it.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    fontConfig.metadataLoader.load(LoadCallbackAdapter(callback, executor))
                } catch (e: Throwable) {
                    // Any Throwable, including the missing provider case, is reported to the
                    // callback and the executor is shut down; on success the executor is left
                    // running for the load.
                    callback.onFailed(e)
                    executor.shutdown()
                }
                return
            }

            11 -> {
                val container = firstArg as ViewGroup
                val view = secondArg as View?
                val owner = thirdArg as androidx.fragment.app.f_2
                container.endViewTransition(view)
                owner.c.a.c(owner)
                return
            }

            12 -> {
                val first = firstArg as androidx.fragment.app.y0_2
                val second = secondArg as androidx.fragment.app.y0_2
                val info = thirdArg as androidx.fragment.app.n_2
                androidx.fragment.app.n0_2.a(first.c, second.c, info.o, info.n)
                return
            }

            13 -> {
                val session = firstArg as CaptureSession
                val request = secondArg as CaptureRequest?
                val emptyMap = Collections.EMPTY_MAP
                val completer = thirdArg as Completer
                try {
                    // On success the completer is set to null; a RuntimeException from submit goes
                    // to setException, while other Throwables propagate out of run and leave the
                    // completer unsettled.
                    session.target.submit(request)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
                return
            }

            14 -> {
                val session = firstArg as CaptureSession
                val whenClosed = secondArg as Runnable
                val otherwise = thirdArg as Runnable
                // The closed flag is read once at run time, and exactly one of the two runnables
                // is run on this thread.
                if (session.closed) {
                    whenClosed.run()
                } else {
                    otherwise.run()
                }
                return
            }

            // The cast entry may be null; it is passed on with the builder unchanged.
            15 -> {
                (firstArg as EntryApplier).apply(secondArg as ConfigBuilder?, thirdArg as Map.Entry<*, *>?)
                return
            }

            16 -> {
                val session = firstArg as ProcessingSession
                val request = secondArg as CaptureRequest?
                val emptyMap = Collections.EMPTY_MAP
                val completer = thirdArg as Completer
                try {
                    // Same contract as kind 13, applied to a ProcessingSession's target.
                    session.target.submit(request)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
                return
            }

            17 -> {
                val session = firstArg as ProcessingSession
                val whenClosed = secondArg as Runnable
                val otherwise = thirdArg as Runnable
                // Same choice as kind 14, made on the ProcessingSession's closed flag.
                if (session.closed) {
                    whenClosed.run()
                } else {
                    otherwise.run()
                }
                return
            }

            18 -> {
                // Kinds 18 to 21 only cast their three arguments and pass them on to a static call
                // of the named class.
                LifecycleMonitorAndroid.d(
                    firstArg as Map.Entry<*, *>?,
                    secondArg as LifecycleMonitoringState?,
                    thirdArg as String?
                )
                return
            }

            19 -> {
                OfflineController.i(firstArg as OfflineController, secondArg as String?, thirdArg as StylePackLoadProgress?)
                return
            }

            20 -> {
                TileStoreController.r(firstArg as TileStoreController, secondArg as String?, thirdArg as TileRegionLoadProgress?)
                return
            }

            21 -> {
                TileStoreController.s(
                    firstArg as TileStoreController,
                    secondArg as String?,
                    thirdArg as TileRegionEstimateProgress?
                )
                return
            }

            22 -> {
                val bytes = firstArg as ByteArray
                val plugin = secondArg as ImageClassifier
                val result = thirdArg as MethodChannel.Result
                // decodeByteArray returns null for bytes it cannot decode. In that case
                // ResultReplier kind 0 answers on the plugin's handler and no analysis runs.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap == null) {
                    plugin.handler.post(ResultReplier(0, result))
                } else {
                    // The image is built from the bitmap with a rotation of 0 and analysed by the
                    // plugin's classifier.
                    val processor = plugin.classifier
                    val task = processor.process(InputImage.fromBitmap(bitmap, 0))
                    val successHandler = ResultHandler(0, result)
                    // Both the success and the failure reply are posted to the plugin's handler; a
                    // failure replies with code classification_failed and the error's message.
                    task.addOnSuccessListener { labels -> plugin.handler.post { successHandler.invoke(labels) } }
                    task.addOnFailureListener { error -> plugin.handler.post { result.error("classification_failed", error.message, null) } }
                    // The complete listener recycles the bitmap after success or failure, so the
                    // bitmap stays usable for the whole analysis.
                    task.addOnCompleteListener { bitmap.recycle() }
                }
                return
            }

            23 -> {
                val activity = (firstArg as AlipayBridge).activity
                val orderInfo = secondArg as String?
                val result = thirdArg as MethodChannel.Result
                try {
                    // payV2 runs on the calling thread with the order string and true; its result
                    // map or any Throwable is then replied on the activity's UI thread.
                    val payResult: Map<String, String> = PayTask(activity).payV2(orderInfo, true)
                    activity.runOnUiThread(ResultReplyTask(result, payResult, 0))
                } catch (e: Throwable) {
                    activity.runOnUiThread(ErrorReplyTask(result, e, 0))
                }
                return
            }

            24 -> {
                val block = firstArg as () -> Any?
                val bridge = secondArg as AstroCameraBridge
                val result = thirdArg as MethodChannel.Result
                // runCatching captures any Throwable from the block, so the result is always
                // answered on the bridge handler; a failure is handed on as its Throwable.
                val outcome = runCatching { block() }.getOrElse { it }
                bridge.mainHandler.post(ResultReplier2(outcome, result))
                return
            }

            25 -> {
                val bridge = firstArg as AstroCameraBridge
                val from = secondArg as String?
                val target = thirdArg as RecordingOutput
                val channel = bridge.channel
                // Without a channel the event is dropped. The map carries the from value, which
                // may be null, and the target's path.
                if (channel != null) {
                    val fromEntry = "from" to from
                    val path = target.path
                    channel.invokeMethod(
                        "onRecordingStorageFallback",
                        mapOf(fromEntry, "path" to path)
                    )
                }
                return
            }

            26 -> {
                val operation = firstArg as () -> Any?
                val usb = secondArg as EafUsbBridge
                val handler = usb.mainHandler
                val result = thirdArg as MethodChannel.Result
                // The operation runs on the current thread and its outcome is posted to the main
                // handler. The argument order differs by kind: kind 27 takes the bridge, result
                // and value, while kind 28 takes the bridge, exception and result, matching their
                // casts. Only Exception is caught, so an Error escapes and no reply is posted.
                try {
                    val value = operation()
                    handler.post(DispatchRunnable(usb, result, value, 27))
                } catch (e: Exception) {
                    Log.w("PlanItEafUsb", "USB operation failed", e)
                    handler.post(DispatchRunnable(usb, e, result, 28))
                }
                return
            }

            27 -> {
                val usb = firstArg as EafUsbBridge
                val result = secondArg as MethodChannel.Result
                // Once the bridge is disposed the value is dropped and the result is left
                // unanswered.
                if (!usb.disposed) {
                    result.success(thirdArg)
                }
                return
            }

            28 -> {
                val usb = firstArg as EafUsbBridge
                val error = secondArg as Exception
                val result = thirdArg as MethodChannel.Result
                if (!usb.disposed) {
                    // The code comes from FujiStateException, or "eaf_usb" otherwise. The message
                    // falls back to toString when it is null.
                    val code = (error as? FujiStateException)?.code ?: "eaf_usb"
                    val message = error.message
                    // For example, a plain IllegalStateException with message "busy" is replied as
                    // code eaf_usb and message busy.
                    result.error(code, message ?: error.toString(), null)
                }
                return
            }

            else -> {
                // Every kind above 28 lands here. It mirrors kind 26, but the outcome is posted as
                // a success or an error reply.
                val operation = firstArg as () -> Any?
                val usb = secondArg as EfwUsbBridge
                val handler = usb.mainHandler
                val result = thirdArg as MethodChannel.Result
                try {
                    // Unlike kinds 27 and 28, the posted replies do not check a disposed flag, and
                    // the fallback error code is efw_usb.
                    val value = operation()
                    handler.post { result.success(value) }
                } catch (e: Exception) {
                    // Only Exception is caught and logged; an Error thrown by the operation
                    // propagates and no reply is posted.
                    Log.w("PlanItEfwUsb", "USB operation failed", e)
                    handler.post { result.error((e as? FujiStateException)?.code ?: "efw_usb", e.message ?: e.toString(), null) }
                }
                return
            }
        }
    }
}
