package app.device2

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException
import kotlin.math.min
import util.Holder

/**
 * Frame reader that keeps several [UsbRequest]s queued on one endpoint.
 *
 * Frames are either assembled from chunk-sized requests that write straight
 * into regions of a frame buffer, or, in packet mode, copied out of
 * per-request packet buffers into a frame buffer.
 */
class UsbFrameReader(
    val connection: UsbDeviceConnection,
    val endpoint: UsbEndpoint,
    val frameSize: Int,
    val requestBufferSize: Int,
    requestCount: Int,
    /** Stop-streaming hook run by [stop]; a failure is reported in the trace. */
    val stopAction: () -> Unit,
    val chunkBoundaries: IntArray,
    /**
     * Marker the endpoint sends at the end of a frame, used to get back in
     * step after a broken frame. Null to drain the rest of the frame instead.
     */
    val endPacket: ByteArray?,
    /** Drain the bulk-in endpoint when stopping. */
    val drainOnStop: Boolean,
    /**
     * Packet mode: frames are copied from packet-sized request buffers
     * instead of queuing requests directly into frame chunks.
     */
    val captureOnCallerThread: Boolean,
    /**
     * Optional check run on an assembled frame (buffer and byte count);
     * returns false to reject the frame. The first frame after start is
     * skipped when [firstFrameExempt] is set.
     */
    val frameValidator: ((ByteBuffer, Int) -> Boolean)?,
    var firstFrameExempt: Boolean,
    exposureCondition: ((Boolean) -> Unit)?,
    val frameTimeoutMs: Long,
    val abortRequested: (() -> Boolean)?
) {
    // Requests currently queued on the endpoint.
    var outstanding = 0

    // Packet-mode request whose buffer is still being copied out.
    var currentPacketRequest: UsbRequest? = null

    var failed = false

    // Why the stream ended, once [failed] is set.
    var whyUnhealthy: String? = null

    val exposureGate = exposureCondition?.let { ExposureGate(it) }

    // A frame handed over ahead of the next read; taken by [nextFrame].
    val pendingFrame = Holder(null as Result?)

    /** UsbRequests owned by this reader; closed on stop. */
    val allRequests: List<UsbRequest> = buildList {
        val logicalRequests =
            if (captureOnCallerThread) requestCount
            else min(requestCount, chunkEndsThenFrameSize().size)
        for (k in 0 until logicalRequests) {
            val req = UsbRequest()
            if (req.initialize(connection, endpoint)) add(req)
        }
    }

    /** Four frame buffers cycle through receive/consume/reuse. */
    val buffers = List(FrameSlots) {
        // Buffers are direct so requests can write into them.
        ByteBuffer.allocateDirect(frameSize)
    }

    /** Per-buffer views split at the chunk ends so requests can write
     *  straight into the destination buffer region. */
    val chunklists = buffers.map { buf ->
        var pos = 0
        chunkEndsThenFrameSize().map { end ->
            buf.duplicate().apply {
                position(pos)
                limit(end)
            }.slice().also { pos = end }
        }
    }
    /**
     * Every buffer is split at the same ends, so all have this many chunks.
     */
    val chunksPerFrame = chunklists[0].size

    // Per-buffer filling state: chunks queued, chunks completed and bytes
    // received.
    val nextChunk = IntArray(FrameSlots)
    val completedChunks = IntArray(FrameSlots)
    val received = IntArray(FrameSlots)
    val buffersInUse = BooleanArray(FrameSlots)

    // Buffers being filled, oldest first.
    val filling = ArrayDeque<Int>()

    // Requests not currently queued on the endpoint.
    val reqsReady = ArrayDeque<UsbRequest>().apply { addAll(allRequests) }

    // Packet buffer owned by each request in packet mode.
    val requestMap: Map<UsbRequest, ByteBuffer> by lazy {
        // The map is created lazily, so only packet mode allocates packet buffers.
        allRequests.associateWith { ByteBuffer.allocateDirect(requestBufferSize) }
    }

    /** Cancel whatever's outstanding and reset the buffers being filled
     *  that the caller does not hold. */
    fun resetPipeline() {
        cancelOutstanding()
        for (slot in filling) {
            // A buffer the caller still holds is not reset, so its data stays valid until release.
            if (!buffersInUse[slot]) resetSlot(slot)
        }
        filling.clear()
    }

    /** Mark the timed exposure as aborted so a waiting read gives up. */
    fun cancel() {
        exposureGate?.aborted = true
    }

    /** Drop any pending frame and stop the stream once. */
    fun close(trace: MutableList<String>?) {
        // This uses the same lock as nextFrame, so a pending frame is taken or dropped, never
        // both.
        synchronized(pendingFrame) {
            pendingFrame.value = null
        }
        val gate = exposureGate
        if (gate != null) {
            gate.aborted = true
            // completed is checked and set under the gate lock, so stop runs at most once. Without
            // a gate, every close calls stop.
            synchronized(gate.lock) {
                if (!gate.completed) {
                    gate.completed = true
                    stop(trace)
                }
            }
            return
        }
        stop(trace)
    }

    /**
     * Tear down: cancel outstanding requests, stop the sensor stream, drain
     * the endpoint and close all requests.
     */
    fun stop(trace: MutableList<String>?) {
        val connection = this.connection
        val usbEndpoint = this.endpoint
        // Each teardown step is wrapped, so one failure does not skip the rest.
        runCatching { resetPipeline() }
        val stopResult = runCatching { stopAction() }
        val stopError = stopResult.exceptionOrNull()
        if (stopError != null && trace != null) {
            trace.add("sensor stop failed: ${stopError.message}")
        }
        runCatching { StreamStarter.clearHalt(connection, usbEndpoint.address) }
        val drainBuf = ByteArray(16384)
        var drained = 0
        var reads = 0
        // Draining is capped at 4096 reads of 16 KiB, which is 64 MiB. A 50 ms read that returns
        // nothing ends it early.
        while (drainOnStop && reads < 4096) {
            val n = runCatching {
                this.connection.bulkTransfer(this.endpoint, drainBuf, 0, 16384, 50)
            }.getOrDefault(-1)
            if (n <= 0) break
            drained += n
            reads++
        }
        runCatching { StreamStarter.clearHalt(connection, usbEndpoint.address) }
        for (req in allRequests) {
            runCatching { req.close() }
        }
        trace?.add("stopped: drained $drained bytes in $reads reads")
    }

    /** Give up on the frame in [buf] and get the endpoint back in step. */
    fun recoverFrame(buf: Int, clearHalt: Boolean): Result {
        val gate = exposureGate
        if (gate != null) {
            whyUnhealthy = "timed exposure frame incomplete"
            failed = true
            // The buffer stays in use, so the caller must release the returned result.
            buffersInUse[buf] = true
            runCatching { resetPipeline() }
            return Result(buffers[buf], 0, buf)
        }
        buffersInUse[buf] = true
        cancelOutstanding()
        // Bytes of the current frame already received across the buffers
        // being filled; the rest of the frame is still on the endpoint.
        var leftover = 0L
        for (slot in filling) {
            for (chunk in chunklists[slot]) {
                leftover += chunk.position().toLong()
            }
        }
        val frameBytes = frameSize.toLong()
        // The remaining bytes of the broken frame run from the received byte count up to the next
        // frame boundary. With frameSize 1000 and 2300 bytes received, 300 % 1000 = 300 and 700
        // bytes are still to drain. A received count that is an exact multiple of frameSize gives
        // 0.
        val remaining = ((frameBytes - leftover % frameBytes) % frameBytes).toInt()
        val result =
            Result(buffers[buf], if (clearHalt) 0 else received[buf], buf)
        for (slot in filling) {
            if (slot != buf) resetSlot(slot)
        }
        filling.clear()
        val endMarker = endPacket
        if (endMarker != null) {
            // No drain is attempted once the stream has already failed.
            if (!failed &&
                !StreamStarter.drainUntilEndPacket(connection, endpoint, endMarker, frameBytes * 2L)
            ) {
                whyUnhealthy = "frame recovery failed: no end packet"
                failed = true
            }
        } else if (remaining > 0 && !failed) {
            val buffer = ByteArray(16384)
            var drained = 0
            // Reads use 16 KiB steps with 2 s each; a short drain marks the stream failed.
            while (drained < remaining) {
                val size = min(16384, remaining - drained)
                val read = connection.bulkTransfer(endpoint, buffer, 0, size, 2_000)
                if (read <= 0) break
                drained += read
            }
            if (drained != remaining) {
                whyUnhealthy = "frame recovery failed: drained $drained/$remaining bytes"
                failed = true
            }
        }
        if (clearHalt && !failed) {
            if (StreamStarter.clearHalt(connection, endpoint.address) < 0) {
                whyUnhealthy = "frame recovery failed: could not clear endpoint"
                failed = true
            }
        }
        whyUnhealthy?.let { Log.w("PlanItASI", it) }
        return result
    }

    /** An idle slot for the next frame. */
    fun idleSlot(): Int? =
        buffers.indices.firstOrNull { !buffersInUse[it] && !filling.contains(it) }

    fun describe(): String =
        "${requestBufferSize / 1024}KiB x${allRequests.size}"

    /** The pending frame if one was handed over, else the next read. */
    fun nextFrame(): Result? {
        if (failed) return null
        val pending = synchronized(pendingFrame) {
            val value = pendingFrame.value as Result?
            pendingFrame.value = null
            value
        }
        return pending ?: readFrame(frameTimeoutMs)
    }

    fun readFrame(timeoutMs: Long): Result? {
        if (captureOnCallerThread) {
            if (!failed && queueReadyPackets()) {
                val slot = idleSlot()
                if (slot != null) {
                    val buffer = buffers[slot]
                    buffer.clear()
                    // The deadline is in nanoseconds, so 500 ms becomes 500,000,000 ns past now.
                    val deadline = timeoutMs * 1_000_000L + System.nanoTime()
                    while (buffer.hasRemaining()) {
                        val gate = exposureGate
                        val abort = abortRequested
                        if ((gate != null && gate.aborted) || (abort != null && abort())) {
                            whyUnhealthy = "cancelled"
                            failed = true
                            return null
                        }
                        var request = currentPacketRequest
                        if (request == null) {
                            var waitMs = (deadline - System.nanoTime()) / 1_000_000L
                            if (waitMs <= 0L) {
                                whyUnhealthy =
                                    "USB packet frame timeout: ${buffer.position()}/$frameSize bytes (${describe()})"
                                failed = true
                                return null
                            }
                            // Short waits so a cancel or abort is noticed promptly.
                            val interruptible = exposureGate != null || abortRequested != null
                            try {
                                if (interruptible) {
                                    // Waits are kept between 1 and 200 ms so the abort check at
                                    // the loop top runs at least that often. A timeout then
                                    // continues the loop instead of failing.
                                    waitMs = waitMs.coerceIn(1L, 200L)
                                } else if (waitMs < 1L) {
                                    waitMs = 1L
                                }
                                request = connection.requestWait(waitMs)
                            } catch (e: TimeoutException) {
                                // Only the overall deadline ends an interruptible wait.
                                if (interruptible) continue
                                whyUnhealthy =
                                    "USB packet frame timeout (${buffer.position()}/$frameSize bytes)"
                                request = null
                            } catch (e: Exception) {
                                whyUnhealthy =
                                    "USB packet wait failed: ${e.javaClass.simpleName} (${buffer.position()}/$frameSize bytes)"
                                request = null
                            }
                            if (request == null) {
                                if (whyUnhealthy == null) {
                                    whyUnhealthy =
                                        "USB packet wait returned no request (${buffer.position()}/$frameSize bytes)"
                                }
                                failed = true
                                return null
                            }
                            // The count drops once a request comes back, even if it later proves
                            // empty or unknown.
                            outstanding--
                            val completed = requestMap[request]
                            if (completed == null || completed.position() == 0) {
                                whyUnhealthy =
                                    "USB packet completion empty or unknown (${buffer.position()}/$frameSize bytes)"
                                failed = true
                                return null
                            }
                            // A completed packet buffer has its position at the byte count, and
                            // flip makes those bytes readable from 0. An empty or unknown
                            // completion was rejected just above.
                            completed.flip()
                            currentPacketRequest = request
                        }
                        val packet = requestMap.getValue(request)
                        val n = min(packet.remaining(), buffer.remaining())
                        val limit = packet.limit()
                        // The limit is narrowed so put copies no more than the frame still needs.
                        // Any surplus stays in the packet for the next frame through
                        // currentPacketRequest.
                        packet.limit(packet.position() + n)
                        buffer.put(packet)
                        packet.limit(limit)
                        if (!packet.hasRemaining()) {
                            currentPacketRequest = null
                            // A packet request is queued again only once its buffer has been fully
                            // copied out.
                            if (!queuePacket(request)) return null
                        }
                    }
                    // The exemption is used up by the first assembled frame, whether or not a
                    // validator is set.
                    val exempt = firstFrameExempt
                    firstFrameExempt = false
                    if (!exempt) {
                        val validator = frameValidator
                        if (validator != null && !validator(buffer, frameSize)) {
                            whyUnhealthy = "USB packet frame marker validation failed (${describe()})"
                            failed = true
                            return null
                        }
                    }
                    // The frame buffer is full here, so position 0 and the limit frameSize expose
                    // exactly one frame.
                    buffer.position(0)
                    buffersInUse[slot] = true
                    return Result(buffer, frameSize, slot)
                }
            }
        } else if (!failed) {
            if (!submitChunks()) {
                resetPipeline()
                return null
            }
            while (true) {
                // The oldest buffer being filled completes first.
                val slot = filling.firstOrNull() ?: return null
                // A frame is complete only once every chunk has been reaped, not just queued.
                if (completedChunks[slot] == chunksPerFrame) {
                    val exempt = firstFrameExempt
                    firstFrameExempt = false
                    if (!exempt) {
                        val validator = frameValidator
                        if (validator != null && !validator(buffers[slot], received[slot])) {
                            Log.w("PlanItASI", "frame marker validation failed (${describe()})")
                            return recoverFrame(slot, true)
                        }
                    }
                    // The slot is taken out of filling and marked in use before requeuing, so
                    // submitChunks cannot reuse it.
                    filling.removeFirst()
                    buffersInUse[slot] = true
                    submitChunks()
                    return Result(buffers[slot], received[slot], slot)
                }
                var request: UsbRequest? = null
                try {
                    request = connection.requestWait(timeoutMs)
                } catch (e: TimeoutException) {
                    // A timeout leaves request null and recovers the frame below.
                } catch (e: Exception) {
                    Log.w("PlanItASI", "stream ended: ${e.javaClass.simpleName}: ${e.message}")
                    failed = true
                    runCatching { resetPipeline() }
                    return null
                }
                if (request == null) return recoverFrame(slot, false)
                outstanding--
                reqsReady.addLast(request)
                // Client data packs the buffer slot (high bits) and chunk index.
                val tag = request.clientData as? Int ?: return recoverFrame(slot, false)
                val pos = tag ushr 16
                val chunk = tag and 0xffff
                val position = chunklists[pos][chunk].position()
                received[pos] += position
                completedChunks[pos]++
                // A short chunk ends the frame early.
                if (position < chunklists[pos][chunk].capacity()) {
                    return recoverFrame(slot, false)
                }
                if (!submitChunks()) {
                    return recoverFrame(slot, false)
                }
            }
        }
        return null
    }

    /** Queue ready requests into the chunks of the buffers being filled,
     *  starting a new buffer when the last one is fully queued. */
    fun submitChunks(): Boolean {
        while (true) {
            if (reqsReady.isEmpty()) return true
            val last = filling.lastOrNull()
            // The newest buffer keeps getting requests until all its chunks are queued. Only then
            // is a new idle slot started.
            var slot: Int? = if (last != null && nextChunk[last] < chunksPerFrame) last else null
            if (slot == null) {
                // With no idle slot, queuing stops here and resumes after release frees a buffer.
                slot = idleSlot() ?: return true
                resetSlot(slot)
                filling.addLast(slot)
            }
            val chunk = nextChunk[slot]
            val request = reqsReady.removeFirst()
            // The slot goes in the high 16 bits and the chunk index in the low 16 bits, so a chunk
            // index must stay below 65536. For example, slot 2 and chunk 5 give 0x20005.
            request.clientData = (slot shl 16) or chunk
            if (!request.queue(chunklists[slot][chunk])) {
                // The request goes back to the front so it is retried first.
                reqsReady.addFirst(request)
                return false
            }
            nextChunk[slot] = nextChunk[slot] + 1
            outstanding++
        }
    }

    /** Queue every ready packet request; true while anything is in flight. */
    fun queueReadyPackets(): Boolean {
        while (reqsReady.isNotEmpty()) {
            if (!queuePacket(reqsReady.removeFirst())) return false
        }
        return currentPacketRequest != null || outstanding > 0
    }

    /** Queue one packet request into its own packet buffer. */
    fun queuePacket(req: UsbRequest): Boolean {
        val buffer = requestMap.getValue(req)
        buffer.clear()
        if (!req.queue(buffer)) {
            whyUnhealthy = "USB packet queue failed (${describe()})"
            failed = true
            return false
        }
        outstanding++
        return true
    }

    /** Copy the next frame into [buffer]; returns its size, or 0 without a frame. */
    fun readInto(buffer: ByteBuffer): Int {
        val result = nextFrame() ?: return 0
        val size = result.size
        buffer.clear()
        val source = result.buffer.duplicate()
        // Exactly size bytes are copied from offset 0, whatever the source position. The
        // destination must hold at least size bytes.
        source.position(0)
        source.limit(size)
        buffer.put(source)
        buffer.position(0)
        // The buffer is released only after the copy, so it cannot be refilled mid-copy.
        release(result)
        return size
    }

    /**
     * Cancel and reap everything that is queued, then make all requests
     * ready again unless the stream failed.
     */
    fun cancelOutstanding() {
        if (outstanding > 0) {
            for (req in allRequests) {
                runCatching { req.cancel() }
            }
            // One reap is made per outstanding request. A failed reap marks the stream failed, and
            // the count is zeroed either way.
            for (k in 0 until outstanding) {
                var request: UsbRequest? = null
                try {
                    request = NotificationHelper.reapRequest(connection)
                } catch (e: Exception) {
                    // Treated as no request below.
                }
                if (request == null) {
                    failed = true
                    break
                }
            }
            outstanding = 0
        }
        reqsReady.clear()
        // After a failure no request is ready, so nothing can be queued again.
        if (!failed) reqsReady.addAll(allRequests)
    }

    /** Return [result]'s buffer for reuse after the caller consumed it. */
    fun release(result: Result) {
        val index = result.buf
        // A negative index means the result holds no reader buffer.
        if (index >= 0) {
            val gate = exposureGate
            if (gate != null) {
                synchronized(gate.lock) {
                    // After an abort or completion the buffer is not freed and no more requests
                    // are queued.
                    if (!gate.aborted && !gate.completed) {
                        buffersInUse[result.buf] = false
                        if (!failed && !captureOnCallerThread) submitChunks()
                    }
                }
                return
            }
            buffersInUse[index] = false
            if (!failed && !captureOnCallerThread) submitChunks()
        }
    }

    fun resetSlot(index: Int) {
        nextChunk[index] = 0
        completedChunks[index] = 0
        received[index] = 0
        for (chunk in chunklists[index]) {
            chunk.clear()
        }
    }

    /** End offsets of the chunks of one frame: at most [requestBufferSize]
     *  apart, also ending at the first boundary inside each step. */
    fun chunkEndsThenFrameSize(): List<Int> = buildList {
        var end = 0
        while (end < frameSize) {
            // This takes the first entry in array order that lies past end. Entries at or past
            // frameSize are ignored.
            val boundary = chunkBoundaries.firstOrNull { it > end && it < frameSize }
            // Each end is capped at requestBufferSize past the previous end and stops at the first
            // boundary past it. With frameSize 10000, requestBufferSize 4096 and boundaries
            // [5000], the ends are 4096, 5000, 9096 and 10000. requestBufferSize must be positive
            // or end never advances.
            end = min(boundary ?: frameSize, end + requestBufferSize)
            add(end)
        }
    }
}

private const val FrameSlots = 4
