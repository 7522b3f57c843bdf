/*
 * One function-reference class whose invoke picks its behaviour from kind, casting receiver and
 * both arguments to different types per case. Kind 0 chooses the next entry of an action queue by
 * priority and runs it against an ActionHandler, some entries leaving the queue and others
 * suspending through the passed continuation. Kind 1 hands events off to a dispatcher or handler.
 * Kinds 2 to 4 check frame buffers against length and marker rules, and kinds 2 and 3 also
 * overwrite the four edge bytes at each end. Any other kind reports a channel's activity to a
 * Monitor.
 */
package app.queue

import app.channels.Channel
import app.dispatch.DispatchRunnable
import app.dispatch2.Thunk
import app.errors.RepackageException
import app.events.DataEvent
import app.events.ErrorEvent
import app.events.Event
import app.events.EventSource
import app.maps.mergeWith
import app.monitor.Monitor
import app.state.StateHolder
import app.work.Dispatcher
import com.solriza.planitearth.Defaults
import com.solriza.planitearth.ExposureCalculator
import com.solriza.planitearth.FrameBinner
import com.solriza.planitearth.TunerSessionState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.FunctionReference
import java.nio.ByteBuffer

/**
 * The constructor arguments other than kind go unchanged to FunctionReference, and receiver is the
 * bound object that each case casts to its own type.
 */
class ExposureTimeoutException(
    arity: Int, receiver: Any?, owner: Class<*>, name: String,
    signature: String, flags: Int, val kind: Int,
) : FunctionReference(arity, receiver, owner, name, signature, flags),
    Function2<Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> {
            val queue = p1 as MutableList<Action>
            val completion = p2 as Continuation<kotlin.Unit>
            val h = receiver as ActionHandler
            val n = queue.size
            var headIdx: Int
            // A single entry is always taken as the head, without any scan.
            if (n == 1) {
                headIdx = 0
            } else {
                // Head priority, highest first: the last STOP/CANCEL/SKIP/PROMPT, the last
                // CloseAction, the last LoadingHolder or ErrorAction in the leading run, a
                // session-bound open or commit, then the end of the marker run.
                val terminal = queue.indexOfLast {
                    it == SpeechTask.STOP || it == SpeechTask.CANCEL ||
                    it == SpeechTask.SKIP || it == SpeechTask.PROMPT
                }
                val closeIdx = queue.indexOfLast { it is CloseAction }
                // Only the leading run of loading/error/marker entries is looked at.
                var frameIdx = -1
                var errIdx = -1
                // Matches keep the last index seen. Example: [marker, LoadingHolder, marker,
                // OpenAction, LoadingHolder] gives frameIdx 1, because the scan stops at index 3.
                for (i in 0 until n) {
                    when (queue[i]) {
                        is LoadingHolder -> frameIdx = i
                        is ErrorAction -> errIdx = i
                        !is AugmentedFacePlugin -> break
                    }
                }

                headIdx = when {
                    terminal >= 0 -> terminal
                    closeIdx >= 0 -> closeIdx
                    frameIdx >= 0 -> frameIdx
                    errIdx >= 0 -> errIdx
                    else -> {
                        // Open and commit entries are chosen only when a session exists and the
                        // device gate reports ready; otherwise they are passed over even if
                        // queued.
                        val sessionReady = h.activeSession != null && h.deviceGate.isReady()
                        val sessionIdx = if (sessionReady) {
                            queue.indexOfFirst { it is OpenAction || it is CommitAction }
                        } else -1
                        if (sessionIdx >= 0) sessionIdx else {
                            // Last entry of the leading marker run, or the first entry.
                            var binHead = -1
                            // Example: [marker, marker, OpenAction] with no ready session gives
                            // binHead 1, while a queue that starts with a non-marker falls back to
                            // index 0.
                            while (binHead + 1 < n && queue[binHead + 1] is AugmentedFacePlugin) binHead++
                            if (binHead >= 0) binHead else 0
                        }
                    }
                }
            }
            // Each branch returns Unit, except PROMPT and CloseAction, which pass
            // COROUTINE_SUSPENDED back so the caller suspends.
            when (val head = queue[headIdx]) {
                SpeechTask.SKIP -> {
                    queue.removeAt(headIdx)
                    Unit
                }
                SpeechTask.PROMPT -> {
                    val result = h.startSession(queue, completion)
                    if (result === COROUTINE_SUSPENDED) result else Unit
                }
                SpeechTask.STOP -> {
                    // STOP cancels the tracker, while CANCEL below calls finish instead; both
                    // clear activeSession.
                    h.tracker?.cancel()
                    h.activeSession = null
                    queue.removeAt(headIdx)
                    // Discard what was queued before STOP, closing the targets of pending opens.
                    var i = 0
                    // headIdx drops with each removal, so it keeps marking the old STOP position.
                    // Example: [Open(a), Commit, X, STOP] closes a, removes Open and Commit, and
                    // leaves [X].
                    while (i < headIdx) {
                        val item = queue[i]
                        if (item is OpenAction) h.closeTarget(item.target)
                        if (item == SpeechTask.CANCEL || item == SpeechTask.STOP || item is AugmentedFacePlugin || item is OpenAction || item is CommitAction) {
                            queue.removeAt(i)
                            headIdx--
                        } else i++
                    }
                    Unit
                }
                SpeechTask.CANCEL -> {
                    h.tracker?.finish()
                    h.activeSession = null
                    queue.removeAt(headIdx)
                    var i = 0
                    // Narrower than STOP: only earlier CANCELs and markers are removed, so pending
                    // opens and commits stay queued and no target is closed.
                    while (i < headIdx) {
                        val item = queue[i]
                        if (item == SpeechTask.CANCEL || item is AugmentedFacePlugin) {
                            queue.removeAt(i); headIdx--
                        } else i++
                    }
                    Unit
                }
                is CloseAction -> {
                    // awaitClose receives the queue and index so it can act on the entry itself; a
                    // suspension result is passed up unchanged.
                    val result = h.awaitClose(queue, headIdx, head, completion)
                    if (result === COROUTINE_SUSPENDED) result else Unit
                }
                is OpenAction -> {
                    h.handleOpen(queue, headIdx, head, true)
                    Unit
                }
                is CommitAction -> {
                    h.handleOther(queue, headIdx, head)
                    Unit
                }
                is LoadingHolder -> {
                    // Records the holder's tag and safeOffset, then pendingBoost gets the cache
                    // alone when safeOffset is empty, or else a map filled from safeOffset with
                    // mergeWith applied using the cache.
                    val begin = h.cache
                    h.pendingError = head.tag
                    h.pendingResize = head.safeOffset
                    val merged = if (head.safeOffset.isEmpty()) begin else {
                        val acc = kotlin.collections.buildMap { putAll(head.safeOffset); mergeWith(begin) }
                        acc
                    }
                    h.pendingBoost = merged
                    queue.removeAt(headIdx)
                    var i = 0
                    // Older LoadingHolder entries ahead of this one are dropped unapplied, and
                    // notifyChanged runs only after the queue is updated.
                    while (i < headIdx) { if (queue[i] is LoadingHolder) { queue.removeAt(i); headIdx--; } else i++ }
                    h.notifyChanged()
                    Unit
                }
                is ErrorAction -> throw NullPointerException()
                is AugmentedFacePlugin -> {
                    h.handleMarker(headIdx, queue, true)
                    Unit
                }
                else -> throw RepackageException()
            }
        }
        1 -> {
            val source = p1 as EventSource
            val event = p2 as Event
            val s = receiver as StateHolder
            when (event) {
                is DataEvent -> Dispatcher.submit(Thunk(s.writer, event.bytes, 10))
                is ErrorEvent -> s.handler.post(DispatchRunnable(s, source, event, 4))
                else -> throw RepackageException()
            }
            Unit
        }
        2 -> {
            val buf = p1 as ByteBuffer
            val len = (p2 as Number).toInt()
            val s = receiver as TunerSessionState
            val config = s.config
            val frameBytes = config.byteSize()
            // A frame passes only if its length equals config.byteSize(), the buffer is writable,
            // the length is even, at least 8 and within the limit, both end shorts hold fixed
            // values, and the short at offset 2 matches the one four bytes from the end.
            val valid = len == frameBytes
                && !buf.isReadOnly
                && len >= 8
                && len % 2 == 0
                && len <= buf.limit()
                && ExposureCalculator.readShort(0, buf) == 23166
                && ExposureCalculator.readShort(len - 2, buf) == 15600
                && ExposureCalculator.readShort(2, buf) == ExposureCalculator.readShort(len - 4, buf)
            var filled = false
            if (valid) {
                // Example: width 640, binFactor 2 and 16 bits give out 1280 and outBytes 5120, so
                // bytes 5120–5123 replace 0–3 and bytes len-5124 to len-5121 replace the last
                // four.
                val out = config.width * config.binFactor()
                val bpp = config.bits / 8
                val outBytes = out * bpp * 2
                // This keeps both copy sources inside the frame; the result is true only when the
                // bytes were actually rewritten.
                if (len >= 4 + outBytes) {
                    // Overwrite the 4 head and 4 tail bytes with the bytes one output row inward.
                    repeat(4) { buf.put(it, buf.get(outBytes + it)) }
                    repeat(4) { i -> buf.put(len - 4 + i, buf.get(len - outBytes - 4 + i)) }
                    filled = true
                }
            }
            filled
        }
        3 -> {
            val buf = p1 as ByteBuffer
            val len = (p2 as Number).toInt()
            val s = receiver as FrameBinner
            var filled = false
            // Uses the same length, limit and writability gate, but spec picks the marker rule:
            // paired_words repeats the kind 2 checks, header_trailer defers to checkTrailer, and
            // any other value fails.
            if (len == s.frameBytes && len <= buf.limit() && !buf.isReadOnly) {
                val marker = s.spec.getString("marker")
                val validMarker = when (marker) {
                    "paired_words" ->
                        len >= 8 && len % 2 == 0 && len <= buf.limit() &&
                        ExposureCalculator.readShort(0, buf) == 23166 &&
                        ExposureCalculator.readShort(len - 2, buf) == 15600 &&
                        ExposureCalculator.readShort(2, buf) == ExposureCalculator.readShort(len - 4, buf)
                    "header_trailer" -> ExposureCalculator.checkTrailer(len, buf)
                    else -> false
                }
                if (validMarker) {
                    // discard is repairRows whole sensor rows, and the edge bytes come from that
                    // far inward. With repairRows 0 nothing is copied, yet the frame still counts
                    // as filled.
                    val rowBytes = s.sensorWidth * s.bytesPerPixel
                    val discard = s.spec.getInt("repairRows") * rowBytes
                    if (discard > 0) {
                        repeat(4) { i ->
                            buf.put(i, buf.get(discard + i))
                            buf.put(len - 4 + i, buf.get(len - discard - 4 + i))
                        }
                    }
                    filled = true
                }
            }
            filled
        }
        4 -> {
            val buf = p1 as ByteBuffer
            val len = (p2 as Number).toInt()
            receiver as Defaults
            // Kind 4 only returns the trailer check; receiver is cast but not used.
            ExposureCalculator.checkTrailer(len, buf)
        }
        else -> {
            val channel = p1 as Channel
            val idx = (p2 as Number).toInt()
            val m = receiver as Monitor
            // channelAt is not reached for a masked index, thanks to short-circuiting; the result
            // is both stored on the monitor and returned.
            val active = !channel.isMasked(idx) && channel.channelAt(idx).isActive
            m.channelActive = active
            active
        }
    }
}
