/*
 * Routes one argument to one of thirteen branches chosen by kind, using the bound receiver where a
 * branch needs one and returning that branch's result or Unit. The largest branch reorders and
 * prunes a queue of pending camera requests in place. While pruning, it forwards completion
 * between the deferreds of dropped and surviving requests. Another branch bins a raw frame by
 * summing or averaging pixel blocks into an output buffer cached per input buffer. The remaining
 * branches dispatch queued events, apply pause and resume signals to a recording, call listeners,
 * cancel a continuation, probe USB devices and resolve options, falling back to a default when
 * none are given.
 */
package app.dispatch2

import android.hardware.usb.UsbDevice
import android.util.Log

import callbacks.CompletionForwarder
import camera.CacheKey
import capture.PauseMode
import capture.RecordingState
import com.solriza.planitearth.AstroCameraBridge
import com.solriza.planitearth.BufferProcessor
import com.solriza.planitearth.PixelBinner
import com.solriza.planitearth.UsbCameraDriver
import com.solriza.planitearth.UsbDeviceDriver
import connection.AsyncEvent
import connection.AsyncEventTask
import connection.EventHandler
import connection.ValueEvent
import listeners.ListenerCaller
import options.Options
import recording.RecordingController
import registry.BundleRegistry
import resolver.OptionsResolver
import resolver.ResolvedOptions
import services.ServiceLocator
import signals.PauseSignal
import signals.RecordingAction
import signals.ResumeSignal

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.concurrent.withLock
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Function reference whose target is selected by [kind]; [invoke] hands the argument to the
 * bound receiver accordingly.
 */
class RequestDispatchAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {
    /**
     * Each branch casts p1 and receiver to the types it expects, so a kind paired with the wrong
     * argument or receiver fails with ClassCastException.
     */
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> {
                val incomingRequests = p1 as MutableList<PendingRequest>
                // This is the same list object under a second name, so later iterations over it
                // see every reorder and removal made below.
                val allRequestsZone: Iterable<PendingRequest> = incomingRequests

                // Move the close-all requests to the front of the queue, keeping their order.
                val closeAllRequests = allRequestsZone.filterIsInstance<CloseAllRequest>()
                // removeAll changes the caller's list in place and apply returns that same list,
                // so nonCloseAllRequests is the caller's list too.
                val nonCloseAllRequests = incomingRequests.apply { removeAll(closeAllRequests) }

                val reverseOrderedCloseAllRequests =
                    if (closeAllRequests.size <= 1) {
                        closeAllRequests.toList()
                    } else {
                        closeAllRequests.toMutableList().apply { reverse() }
                    }
                // Inserting each one at index 0 in reverse restores the original order: for
                // close-alls A then B, B goes in first and A lands ahead of it.
                reverseOrderedCloseAllRequests.forEach { nonCloseAllRequests.add(0, it) }

                // Requests queued before the latest RequestCloseAll are removed; their deferreds
                // are tied to its completion.
                var latestCloseAllRequestIndex = -1
                for (idx in nonCloseAllRequests.indices.reversed()) {
                    if (nonCloseAllRequests[idx] is RequestCloseAll) {
                        latestCloseAllRequestIndex = idx
                        break
                    }
                }
                // An index of 0 means nothing precedes the latest RequestCloseAll, and -1 means
                // there is none, so pruning happens only for a positive index.
                if (latestCloseAllRequestIndex > 0) {
                    val latestCloseAllRequest =
                        nonCloseAllRequests[latestCloseAllRequestIndex] as RequestCloseAll
                    for (index in 0 until latestCloseAllRequestIndex) {
                        // Always taking index 0 works because each removal shifts the next request
                        // to the front; after latestCloseAllRequestIndex removals, the
                        // RequestCloseAll itself sits at index 0.
                        val prunedRequest = nonCloseAllRequests.removeAt(0)

                        when (prunedRequest) {
                            is CameraRequest -> prunedRequest.deferred
                            is RequestCloseAll -> prunedRequest.deferred
                            else -> null
                        }?.also {
                            latestCloseAllRequest.deferred.invokeOnCompletion(
                                CompletionForwarder(it, 4)
                            )
                        }

                        // A RequestGroup removed here has its target released with a null
                        // argument.
                        if (prunedRequest is RequestGroup) {
                            prunedRequest.target.release(null)
                        }
                    }
                }

                // Find, for each request, a later request that supersedes it.
                val requestsToRemove = mutableSetOf<Int>()
                // The indices here match nonCloseAllRequests because both names refer to one list,
                // and each search looks only at positions after the current one.
                allRequestsZone.forEachIndexed { index, prunedRequest ->
                    val actualPrunedRequestIndex: Int? =
                        when (prunedRequest) {
                            is RequestGroup -> {
                                val capturingCamera = prunedRequest.target.cameraId
                                val capturingCameras =
                                    (prunedRequest.cameraIds + CacheKey(capturingCamera)).toSet()
                                (index + 1 until nonCloseAllRequests.size).firstOrNull { stillIndex ->
                                    val still = nonCloseAllRequests[stillIndex]
                                    if (still is CameraRequest) {
                                        // A later single-camera request supersedes the group when
                                        // its camera is in the group's set, and that set includes
                                        // the group's own target camera.
                                        capturingCameras.contains(CacheKey(still.cameraId))
                                    } else if (still is RequestGroup) {
                                        val stillCamera = still.target.cameraId
                                        val stillCameras =
                                            (still.cameraIds + CacheKey(stillCamera)).toSet()
                                        // A later group supersedes this one when it targets the
                                        // same camera, or when its camera set differs from this
                                        // group's set.
                                        capturingCamera == stillCamera ||
                                            capturingCameras != stillCameras
                                    } else {
                                        false
                                    }
                                }
                            }

                            is CameraRequest ->
                                (index + 1 until nonCloseAllRequests.size).firstOrNull { stillIndex ->
                                    val still = nonCloseAllRequests[stillIndex]
                                    // A plain camera request is superseded only by a later request
                                    // for the same camera id.
                                    still is CameraRequest && still.cameraId == prunedRequest.cameraId
                                }

                            else -> null
                        }

                    if (actualPrunedRequestIndex != null) {
                        val actuallyPrunedRequestsCtx =
                            nonCloseAllRequests[actualPrunedRequestIndex]
                        Log.d("CXCP", "$prunedRequest is pruned by $actuallyPrunedRequestsCtx")
                        requestsToRemove.add(index)
                        if (prunedRequest is CameraRequest &&
                            actuallyPrunedRequestsCtx is CameraRequest
                        ) {
                            // The pruned request is tied to its successor's deferred, so
                            // CompletionForwarder completes it when the later request completes.
                            actuallyPrunedRequestsCtx.deferred.invokeOnCompletion(
                                CompletionForwarder(prunedRequest, 5)
                            )
                        }
                    }
                }

                // Indices shift by the number of requests already removed.
                val prunedRequests =
                    requestsToRemove
                        .sorted()
                        .fold(mutableListOf<PendingRequest>()) { list, index ->
                            list.also { pruned -> pruned.add(nonCloseAllRequests.removeAt(index - pruned.size)) }
                        }

                // These are the groups that a later request superseded; removing them from the
                // list alone does not release their targets.
                prunedRequests.forEach {
                    if (it is RequestGroup) {
                        it.target.release(null)
                    }
                }
            }

            1 -> {
                p1 as List<*>
                val pendingResult = receiver as EventHandler
                p1.forEach {
                    if (it is ValueEvent) {
                        pendingResult.handle(it.value)
                    } else if (it is AsyncEvent) {
                        // UNDISPATCHED runs each async task in this thread up to its first
                        // suspension, so tasks start in list order, interleaved with the
                        // synchronous value events.
                        pendingResult.scope.launch(
                            start = CoroutineStart.UNDISPATCHED,
                            block = AsyncEventTask(it, null)
                        )
                    }
                }
            }

            2 -> {
                p1 as RecordingSignalParam
                val event = receiver as RecordingController
                val currentOperation = event.current
                // When there is no current operation, the signal is ignored.
                if (currentOperation != null) {
                    val bundle = currentOperation.config
                    val recordingMode = bundle.pauseMode

                    // Pause is allowed in every pause mode except NONE and resume only in
                    // PAUSE_RESUME; a signal that is neither PauseSignal nor ResumeSignal throws.
                    val actions =
                        if (p1 == PauseSignal) {
                            if (recordingMode != PauseMode.NONE) listOf(RecordingAction.Pause) else listOf()
                        } else if (p1 == ResumeSignal) {
                            if (recordingMode == PauseMode.PAUSE_RESUME) listOf(RecordingAction.Resume) else listOf()
                        } else {
                            throw NoWhenBranchMatchedException()
                        }

                    actions.forEach { action ->
                        when (action) {
                            // State moves to PAUSE only when the operation is in RECORD and the
                            // recorder reports that pausing succeeded.
                            RecordingAction.Pause ->
                                if (currentOperation.state == RecordingState.RECORD &&
                                    currentOperation.recorder.pause()
                                ) {
                                    event.setState(currentOperation, RecordingState.PAUSE)
                                }
                            RecordingAction.Resume -> event.resume()
                        }
                    }
                }
                Unit
            }

            3 -> {
                p1 as () -> Any?
                val listenerCaller = receiver as ListenerCaller
                listenerCaller.call(p1)
                Unit
            }

            4 -> {
                p1 as Throwable
                val continuation = receiver as kotlinx.coroutines.CancellableContinuation<*>
                // The throwable becomes the cancellation cause seen by the suspended caller.
                continuation.cancel(p1)
                Unit
            }

            5 -> {
                var yuv = p1 as ByteBuffer
                val demosaic = receiver as PixelBinner
                val conf = demosaic.format
                val limit = yuv.limit()
                val byteCount = conf.byteCount()
                val height = conf.height
                val width = conf.width
                // Throws IllegalArgumentException when the input holds fewer bytes than one full
                // frame of the configured format.
                require(limit >= byteCount)

                val outputBuffer: ByteBuffer
                val pixelSize = conf.binning()
                // Without binning, the input buffer itself is returned, trimmed to one frame
                // starting at position 0, and no copy is made.
                if (pixelSize == 1) {
                    yuv.position(0)
                    yuv.limit(conf.byteCount())
                    outputBuffer = yuv
                } else {
                    val bytesPerChannel = conf.bitDepth / 8

                    // One output buffer is kept per input buffer.
                    val buffers = demosaic.outputBuffers
                    // The input buffer is the lookup key, so frames arriving in the same input
                    // buffer reuse one direct, little-endian output of width × height × bytes per
                    // channel.
                    var _buffer = buffers[yuv]
                    if (_buffer == null) {
                        _buffer =
                            ByteBuffer.allocateDirect(width * height * bytesPerChannel)
                                .order(ByteOrder.LITTLE_ENDIAN)
                        buffers[yuv] = _buffer
                    }
                    val imgBuffer = _buffer
                    // The duplicate shares the bytes but has its own byte order and position, so
                    // reading little-endian leaves the caller's buffer unchanged.
                    yuv = yuv.duplicate()
                    yuv.order(ByteOrder.LITTLE_ENDIAN)

                    // This counts samples, not bytes; sample positions at or past this value are
                    // skipped below.
                    val validPixelLimit = conf.byteCount() / bytesPerChannel

                    val convolver = pixelSize * pixelSize
                    for (row in 0 until height) {
                        for (column in 0 until width) {
                            val monochrome = demosaic.monochrome
                            // Outside the last complete 2x2 block the samples are averaged instead.
                            val isEdge =
                                !monochrome &&
                                    (row >= ((height - 1) and 0b1.inv()) ||
                                        column >= ((width - 1) and 0b1.inv()))
                            // For colour data with pixelSize 2, output row 3 gives baseRow 2·2 + 1
                            // + 2 = 7, so input rows 7 and 9 are read, and both have the same
                            // parity; at an edge the last term is 0 and row 3 starts at input row
                            // 5.
                            val baseRow =
                                (if (monochrome) row * pixelSize else {
                                    (row and 0b1.inv()) * pixelSize + (row and 1) +
                                        (if (isEdge) 0 else ((row and 0b1) * pixelSize) and 0b1.inv())
                                })
                            val baseColumn =
                                (if (monochrome) column * pixelSize else {
                                    (column and 0b1.inv()) * pixelSize + (column and 1) +
                                        (if (isEdge) 0 else ((column and 0b1) * pixelSize) and 0b1.inv())
                                })

                            // Colour data steps by 2 to keep the same row and column parity, while
                            // monochrome data reads a contiguous pixelSize × pixelSize block.
                            val stepTypes = if (monochrome) 1 else 2

                            var sum = 0
                            var pixels = 0

                            for (r in 0 until pixelSize) {
                                for (c in 0 until pixelSize) {
                                    // conf.binning() × width is the length of an input row in
                                    // samples, because the output width is the binned width.
                                    val position =
                                        c * stepTypes +
                                            (conf.binning() * width * (r * stepTypes + baseRow) +
                                                baseColumn)
                                    if (position < validPixelLimit) {
                                        sum +=
                                            if (bytesPerChannel == 2) {
                                                yuv.getShort(position * 2).toInt() and 0xFFFF
                                            } else {
                                                yuv.get(position).toInt() and 0xFF
                                            }
                                        pixels += 1
                                    }
                                }
                            }

                            // Throws IllegalStateException if every sample of the block lay at or
                            // past validPixelLimit.
                            check(pixels > 0)
                            // Full 8-bit blocks are summed and full 16-bit blocks are averaged;
                            // edge blocks are averaged first, and 8-bit results are then scaled by
                            // pixelSize². With pixelSize 2, four 8-bit samples of 50 give 200,
                            // four 16-bit samples of 1000 give 1000, and an 8-bit edge block with
                            // three valid samples of 30 gives 30 × 4 = 120.
                            sum =
                                if (isEdge) {
                                    sum / pixels * (if (bytesPerChannel == 2) 1 else convolver)
                                } else {
                                    sum / (if (bytesPerChannel == 2) convolver else 1)
                                }
                            val offset = (row * width + column) * bytesPerChannel
                            if (bytesPerChannel == 2) {
                                // Sums above the channel maximum are clipped: four 8-bit samples
                                // of 100 sum to 400 and are stored as 255.
                                if (sum > 0xFFFF) sum = 0xFFFF
                                imgBuffer.putShort(offset, sum.toShort())
                            } else {
                                if (sum > 0xFF) sum = 0xFF
                                imgBuffer.put(offset, sum.toByte())
                            }
                        }
                    }
                    // The absolute puts leave the output buffer's position untouched, so position
                    // and limit are set once here to expose exactly one binned frame.
                    imgBuffer.position(0)
                    imgBuffer.limit(width * height * bytesPerChannel)
                    outputBuffer = imgBuffer
                }
                outputBuffer
            }

            6 -> {
                p1 as ByteBuffer
                val accessor = receiver as BufferProcessor
                accessor.process(p1)
            }

            // Kinds 7, 9 and 10 ignore the receiver and pass the device to a static probe.
            7 -> {
                p1 as UsbDevice
                AstroCameraBridge.probe(p1)
            }

            8 -> {
                val index = (p1 as Number).toInt()
                val device = receiver as UsbDevice
                // Here the device is the bound receiver and the argument is the interface index.
                device.getInterface(index)
            }

            9 -> {
                p1 as UsbDevice
                UsbCameraDriver.probe(p1)
            }

            10 -> {
                p1 as UsbDevice
                UsbDeviceDriver.probe(p1)
            }

            11 -> {
                (receiver as BundleRegistry).run {
                    // The bundles are copied while the lock is held, so the loop below runs
                    // without it.
                    val bundlesCopy = bundlesLock.withLock { bundles.values.toList() }
                    // Any registered bundle ends here in a NullPointerException.
                    bundlesCopy.forEach {
                        throw NullPointerException()
                    }
                }
            }

            else -> {
                p1 as Options?
                val extensionElement =
                    if (p1 == null) {
                        ServiceLocator.getInstance().get(OptionsResolver::class.java)
                            .resolve(ResolvedOptions.DEFAULT)
                    } else {
                        ServiceLocator.getInstance().get(OptionsResolver::class.java).resolve(p1)
                    }
                extensionElement
            }
        }
}

private typealias RecordingSignalParam = signals.RecordingSignal
