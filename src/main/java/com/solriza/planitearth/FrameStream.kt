/*
 * Streams fixed-size frames from a USB bulk endpoint into four reusable direct buffers, using a
 * pool of asynchronous UsbRequests in one of two modes. In immediate mode each request reads into
 * its own chunkBytes buffer, and readFrame copies completions into a frame buffer until packetSize
 * bytes are in. Otherwise each frame buffer is cut into slices by computeSplits, and requests are
 * queued straight onto those slices, tagged with buffer and slice index. readFrame hands out a
 * BufferSlice whose buffer stays marked in use until releaseFrame frees it and queues more
 * requests. A short or timed-out transfer goes through finishFrame to realign the stream, stop
 * cancels, drains and closes everything, and hasFailed and errorMessage carry any failure to later
 * calls.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/**
 * When markerPending starts true, the first completed frame skips frameMarkerValidator; after any
 * completed frame it stays false.
 */
class FrameStream(
    private val connection: UsbDeviceConnection,
    private val endpoint: UsbEndpoint,
    val packetSize: Int,
    @JvmField val chunkBytes: Int,
    requestCount: Int,
    private val stopAction: () -> Any?,
    private val splitPoints: IntArray,
    private val endPacket: ByteArray?,
    private val keepDraining: Boolean,
    @JvmField val immediateMode: Boolean,
    private val frameMarkerValidator: ((ByteBuffer, Int) -> Boolean)?,
    private var markerPending: Boolean,
    exposeCallback: (() -> Boolean)?,
    @JvmField val waitTimeoutMs: Long,
    private val cancelCheck: (() -> Boolean)?,
) {
    // A trigger that reports false throws, so a failed exposure start is seen as one.
    @JvmField val exposureGate: ExposeGate? =
        if (exposeCallback != null) ExposeGate { check(exposeCallback()) } else null
    /**
     * Holds one already-read frame for takeSpareFrame; every access in this class locks on the Ref
     * itself.
     */
    val spareFrameSlot = kotlin.jvm.internal.Ref.ObjectRef<BufferSlice?>()

    /**
     * Every request comes from this pool, whether it sits idle in inFlightRequests, is queued on a
     * slice or chunk buffer, or is held as currentRequest; stopAndDrain closes them all.
     */
    @JvmField val requestPool: MutableList<UsbRequest>
    /**
     * Four frame buffers of exactly packetSize bytes, so in immediate mode a frame is complete
     * once its buffer has no remaining space.
     */
    private val buffers: List<ByteBuffer> = List(4) { ByteBuffer.allocateDirect(packetSize) }
    /**
     * Each frame buffer gets one slice per split end, and slice() shares content with the parent,
     * so a request completing on a slice writes straight into the frame; ends [4096, 6000, 10000]
     * give slices 0–4096, 4096–6000 and 6000–10000.
     */
    private val bufferSlices: List<List<ByteBuffer>> = buffers.map { parent ->
        var offset = 0
        val list = ArrayList<ByteBuffer>()
        for (point in computeSplits()) {
            val slice = parent.duplicate().also {
                it.position(offset)
                it.limit(point)
            }.slice()
            list.add(slice)
            offset = point
        }
        list.toList()
    }
    /**
     * computeSplits uses only constructor values, so every buffer has the same slice count.
     */
    private val slicesPerBuffer = bufferSlices[0].size
    /**
     * Per buffer: the next slice to queue, the slices completed and the bytes received;
     * resetBuffer zeroes all three.
     */
    private val queuedOffsets = IntArray(buffers.size)
    private val completedCounts = IntArray(buffers.size)
    private val receivedBytes = IntArray(buffers.size)
    /**
     * Set while the caller holds the frame or finishFrame has claimed it; such a buffer is neither
     * reset nor refilled until releaseFrame.
     */
    private val inUse = BooleanArray(buffers.size)
    /**
     * Buffers being filled, oldest first; readFrame always waits on the head and queueRequests
     * extends the tail.
     */
    val pendingBuffers = ArrayDeque<Int>()
    /**
     * Holds the requests not currently queued; queueRequests takes from the front and reaped
     * completions go back to the back.
     */
    private val inFlightRequests: ArrayDeque<UsbRequest>
    /**
     * Only immediate mode touches these per-request chunk buffers, so lazy keeps streaming mode
     * from allocating them.
     */
    private val requestBuffers = lazy { requestPool.associateWith { ByteBuffer.allocateDirect(chunkBytes) } }
    /**
     * Queued requests not yet reaped by requestWait; cancelRequests waits for exactly this many
     * completions.
     */
    var pendingRequests = 0
    /**
     * In immediate mode, a completed request whose chunk still has bytes left after the last frame
     * filled; the next readFrame copies from it before waiting again.
     */
    private var currentRequest: UsbRequest? = null
    var hasFailed = false
    var errorMessage: String? = null

    init {
        // Outside immediate mode the count is capped at one buffer's slice count, e.g. 8 requested
        // with 3 slices gives 3.
        val count = if (immediateMode) requestCount else minOf(requestCount, computeSplits().size)
        // Requests whose initialize fails are dropped, so the pool may be smaller than count or
        // empty.
        requestPool = count.downTo(1).mapNotNullTo(mutableListOf()) { _ ->
            UsbRequest().takeIf { it.initialize(connection, endpoint) }
        }
        inFlightRequests = ArrayDeque(requestPool)
    }

    /**
     * Outstanding transfers are cancelled before any buffer is cleared; buffers already handed out
     * as frames keep their data.
     */
    fun resetPendingBuffers() {
        cancelRequests()
        for (index in pendingBuffers) {
            if (!inUse[index]) resetBuffer(index)
        }
        pendingBuffers.clear()
    }

    fun cancelExposure() {
        // Only flags the gate: immediate-mode readFrame fails with "cancelled" at its next check,
        // and releaseFrame stops freeing buffers.
        exposureGate?.closed = true
    }

    /**
     * Clearing the spare slot first means takeSpareFrame cannot return that stored frame once stop
     * begins.
     */
    fun stop(log: MutableList<String>?) {
        synchronized(spareFrameSlot) {
            spareFrameSlot.element = null
        }
        val gate = exposureGate
        if (gate != null) {
            gate.closed = true
            // Under the gate lock the pending flag lets the drain run once; without a gate every
            // call drains again.
            synchronized(gate.lock) {
                if (!gate.pending) {
                    gate.pending = true
                    stopAndDrain(log)
                }
            }
        } else {
            stopAndDrain(log)
        }
    }

    private fun stopAndDrain(log: MutableList<String>?) {
        // Each step is wrapped so that one failure does not skip the rest of the shutdown.
        runCatching { resetPendingBuffers() }
        runCatching { stopAction() }
            .onFailure { log?.add("sensor stop failed: ${it.message}") }
        var drained = 0
        var reads = 0
        runCatching { BulkStreamer.clearEndpointStall(connection, endpoint.address) }
        val buffer = ByteArray(16384)
        // Reads at most 4096 times in 16384-byte blocks with 50 ms timeouts and stops at the first
        // empty, failed or timed-out read, discarding data left on the endpoint.
        while (keepDraining) {
            if (reads >= 4096) break
            val count = runCatching { connection.bulkTransfer(endpoint, buffer, 0, buffer.size, 50) }
                .getOrDefault(-1)
            if (count <= 0) break
            drained += count
            reads++
        }
        runCatching { BulkStreamer.clearEndpointStall(connection, endpoint.address) }
        requestPool.forEach { request -> runCatching { request.close() } }
        log?.add("stopped: drained $drained bytes in $reads reads")
    }

    /**
     * Ends a frame that stopped short (a timeout, a null or untagged completion, a short slice, a
     * failed requeue or a marker failure) and tries to put the endpoint back on a packet boundary.
     * The frame is returned marked in use, so the caller must still release it, and hasFailed
     * tells whether recovery worked.
     */
    private fun finishFrame(
        frameIndex: Int,
        streamInterrupted: Boolean,
    ): BufferSlice {
        val gate = exposureGate
        // With an exposure gate a partial frame is always a failure and no realignment is tried;
        // the slice carries 0 in place of a byte count.
        if (gate != null) {
            errorMessage = "timed exposure frame incomplete"
            hasFailed = true
            inUse[frameIndex] = true
            runCatching { resetPendingBuffers() }
            return BufferSlice(buffers[frameIndex], 0, frameIndex)
        }

        inUse[frameIndex] = true
        cancelRequests()

        // Sums the bytes landed in every pending buffer; e.g. packetSize 1000 with 2300 received
        // leaves (1000 - 300) % 1000 = 700 missing, and 2000 received leaves 0.
        var expectedBytes = 0L
        for (index in pendingBuffers) {
            for (buffer in bufferSlices[index]) {
                expectedBytes += buffer.position()
            }
        }
        // Bytes still missing from the last partial packet
        val missingBytes = ((packetSize - expectedBytes % packetSize) % packetSize).toInt()
        // An interrupted stream reports 0 bytes, otherwise this buffer's partial count is kept; it
        // is read before the other pending buffers are reset.
        val frame = BufferSlice(buffers[frameIndex], if (streamInterrupted) 0 else receivedBytes[frameIndex], frameIndex)

        for (index in pendingBuffers.toTypedArray()) {
            if (index != frameIndex) resetBuffer(index)
        }
        pendingBuffers.clear()

        val usb = endpoint
        when {
            // When an end packet is configured it is used instead of draining, with twice
            // packetSize passed as a long.
            endPacket != null && !hasFailed -> if (!BulkStreamer.alignToEndMarker(connection, usb, endPacket, packetSize.toLong() * 2L)) {
                errorMessage = "frame recovery failed: no end packet"
                hasFailed = true
            }
            // Otherwise reads exactly the bytes that complete the partial packet, in blocks of at
            // most 16384 with 2 s timeouts; any shortfall marks the stream failed.
            missingBytes > 0 && !hasFailed -> {
                var drained = 0
                val buffer = ByteArray(16384)
                while (drained < missingBytes) {
                    val size = minOf(16384, missingBytes - drained)
                    val count = connection.bulkTransfer(usb, buffer, 0, size, 2000)
                    if (count <= 0) break
                    drained += count
                }
                if (drained != missingBytes) {
                    errorMessage = "frame recovery failed: drained $drained/$missingBytes bytes"
                    hasFailed = true
                }
            }
        }
        // Only an interrupted stream has its endpoint stall cleared, and a negative result counts
        // as failure.
        if (streamInterrupted && !hasFailed && BulkStreamer.clearEndpointStall(connection, usb.address) < 0) {
            errorMessage = "frame recovery failed: could not clear endpoint"
            hasFailed = true
        }
        errorMessage?.let { Log.w("PlanItASI", it) }

        return frame
    }

    private fun findFreeBufferIndex(): Int? {
        // Null when all four buffers are held by the caller or still filling.
        return (buffers.indices).firstOrNull { index -> !inUse[index] && index !in pendingBuffers }
    }

    fun getBufferLabel(): String {
        // E.g. chunkBytes 65536 with 8 requests gives "64KiB x8"; the division truncates, so 1536
        // bytes shows as 1KiB.
        return "${chunkBytes / 1024}KiB x${requestPool.size}"
    }

    fun takeSpareFrame(): BufferSlice? {
        // A failed stream hands out nothing; otherwise a stored spare frame is returned before
        // FrameReceiveTask is tried.
        if (hasFailed) return null
        val frame = synchronized(spareFrameSlot) {
            val stored = spareFrameSlot.element
            spareFrameSlot.element = null
            stored
        }
        return frame ?: FrameReceiveTask(this, 0).invoke() as BufferSlice?
    }

    /**
     * Returns a frame the caller must pass back to releaseFrame, or null; in streaming mode the
     * result may be a partial frame from finishFrame.
     */
    fun readFrame(timeoutMillis: Long): BufferSlice? {
        if (immediateMode) {
            // flushRequests queues every idle request into its chunk buffer and fails if nothing
            // is outstanding.
            if (hasFailed || !flushRequests()) return null
            val frameIndex = findFreeBufferIndex() ?: return null
            val buffer = buffers[frameIndex]
            buffer.clear()
            val startedAt = System.nanoTime()
            // The deadline covers the whole frame, not each wait.
            val deadlineNanos = startedAt + timeoutMillis * 1_000_000L
            while (buffer.hasRemaining()) {
                if (exposureGate?.closed == true || cancelCheck?.invoke() == true) {
                    errorMessage = "cancelled"
                    hasFailed = true
                    return null
                }
                var request = currentRequest
                if (request == null) {
                    val remainingMillis = (deadlineNanos - System.nanoTime()) / 1_000_000L
                    if (remainingMillis <= 0L) {
                        errorMessage = "USB packet frame timeout: ${buffer.position()}/$packetSize bytes (${getBufferLabel()})"
                        hasFailed = true
                        return null
                    }
                    val cancellable = exposureGate != null || cancelCheck != null
                    val next = try {
                        // When cancellation is possible, waits are capped at 200 ms so the checks
                        // above run often: 750 ms left waits 200 ms, and 750 ms otherwise.
                        connection.requestWait((if (cancellable) remainingMillis.coerceIn(1L, 200L) else remainingMillis).coerceAtLeast(1))
                    } catch (timeout: TimeoutException) {
                        // Short waits let cancellation be checked again
                        if (cancellable) continue
                        errorMessage = "USB packet frame timeout (${buffer.position()}/$packetSize bytes)"
                        null
                    } catch (failure: Exception) {
                        errorMessage =
                            "USB packet wait failed: ${failure.javaClass.simpleName} (${buffer.position()}/$packetSize bytes)"
                        null
                    }
                    if (next == null) {
                        if (errorMessage == null) {
                            errorMessage = "USB packet wait returned no request (${buffer.position()}/$packetSize bytes)"
                        }
                        hasFailed = true
                        return null
                    }
                    // A completion with zero bytes, or from a request without a chunk buffer, ends
                    // the stream; otherwise flip makes the received bytes readable.
                    pendingRequests--
                    requestBuffers.value[next]
                        ?.takeIf { it.position() != 0 }
                        ?.apply { flip() }
                        ?: run {
                            errorMessage = "USB packet completion empty or unknown (${buffer.position()}/$packetSize bytes)"
                            hasFailed = true
                            return null
                        }
                    currentRequest = next
                    request = next
                }
                // Copies only what fits: limiting the source keeps put from overflowing the frame,
                // and restoring the limit keeps leftovers for the next frame, e.g. 16384 bytes
                // against 1000 free copies 1000 and keeps 15384.
                val source = requestBuffers.value.getValue(request)
                val bytesToCopy = minOf(source.remaining(), buffer.remaining())
                val destinationLimit = source.limit()
                source.limit(source.position() + bytesToCopy)
                buffer.put(source)
                source.limit(destinationLimit)
                // A fully consumed chunk is requeued at once so a transfer stays outstanding.
                if (!source.hasRemaining()) {
                    currentRequest = null
                    if (!queueRequest(request)) return null
                }
            }
            // The validator sees the full buffer and packetSize unless markerPending lets this
            // frame through.
            val markerWasPending = markerPending
            markerPending = false
            if (!markerWasPending && frameMarkerValidator?.invoke(buffer, packetSize) == false) {
                errorMessage = "USB packet frame marker validation failed (${getBufferLabel()})"
                hasFailed = true
                return null
            }
            // Rewound so the caller reads the frame from the start.
            buffer.position(0)
            inUse[frameIndex] = true
            return BufferSlice(buffer, packetSize, frameIndex)
        }

        if (hasFailed) return null

        // A failed queue drops all pending buffers and returns null without setting hasFailed.
        if (!queueRequests()) {
            resetPendingBuffers()
            return null
        }

        while (true) {
            val frameIndex = pendingBuffers.firstOrNull() ?: return null

            // Only the head buffer is returned; completions for later buffers are counted below
            // and wait their turn.
            if (completedCounts[frameIndex] == slicesPerBuffer) {
                val markerWasPending = markerPending
                markerPending = false
                if (!markerWasPending && frameMarkerValidator?.invoke(buffers[frameIndex], receivedBytes[frameIndex]) == false) {
                    Log.w("PlanItASI", "frame marker validation failed (${getBufferLabel()})")
                    // A marker failure is handled as an interrupted stream, so the frame comes
                    // back with 0 bytes and the stall is cleared.
                    return finishFrame(frameIndex, streamInterrupted = true)
                }
                pendingBuffers.removeFirst()
                inUse[frameIndex] = true
                // Refills the freed slot before handing out the frame.
                queueRequests()
                return BufferSlice(buffers[frameIndex], receivedBytes[frameIndex], frameIndex)
            }

            var request: UsbRequest? = null
            try {
                // A timeout or a null result ends the frame without interruption, so finishFrame
                // drains to the packet boundary.
                request = connection.requestWait(timeoutMillis)
            } catch (timeout: TimeoutException) {
                return finishFrame(frameIndex, streamInterrupted = false)
            } catch (failure: Exception) {
                Log.w("PlanItASI", "stream ended: ${failure.javaClass.simpleName}: ${failure.message}")
                // Any other wait failure ends the stream for good.
                hasFailed = true
                runCatching { resetPendingBuffers() }
                return null
            }

            if (request == null) {
                return finishFrame(frameIndex, streamInterrupted = false)
            }
            // The reaped request becomes idle again before its tag is read.
            pendingRequests--
            inFlightRequests.addLast(request)

            // Client data holds the buffer index in the high 16 bits and the slice index in the low 16 bits
            val data = request.clientData as? Int ?: return finishFrame(frameIndex, streamInterrupted = false)
            // Buffer 2, slice 3 was stored as (2 shl 16) or 3 = 131075, and 131075 ushr 16 = 2
            // with 131075 and 0xFFFF = 3.
            val index = data ushr 16
            val sliceIndex = data and 0xFFFF
            // The slice position is the number of bytes the transfer wrote; the slice may belong
            // to a buffer other than the head.
            val position = bufferSlices[index][sliceIndex].position()
            receivedBytes[index] += position
            completedCounts[index]++

            if (position < bufferSlices[index][sliceIndex].capacity()) {
                // A short slice means the device sent less than the slice size, so the frame is
                // cut here.
                return finishFrame(frameIndex, streamInterrupted = false)
            }
            if (!queueRequests()) {
                return finishFrame(frameIndex, streamInterrupted = false)
            }
        }
    }

    fun queueRequests(): Boolean {
        // Fills the newest pending buffer slice by slice, then starts the next free buffer;
        // returns true when requests or buffers run out and false only if queue fails.
        while (inFlightRequests.isNotEmpty()) {
            val frameIndex = pendingBuffers
                .lastOrNull()
                ?.takeIf { queuedOffsets[it] < slicesPerBuffer }
                ?: findFreeBufferIndex()?.also { index ->
                    resetBuffer(index)
                    pendingBuffers.addLast(index)
                }
                ?: return true
            val sliceIndex = queuedOffsets[frameIndex]
            val request = inFlightRequests.removeFirst()
            // The tag lets readFrame find the slice this request filled.
            request.setClientData((frameIndex shl 16) or sliceIndex)
            if (!request.queue(bufferSlices[frameIndex][sliceIndex])) {
                // The rejected request goes back to the front, keeping the pool complete.
                inFlightRequests.addFirst(request)
                return false
            }
            queuedOffsets[frameIndex] = sliceIndex + 1
            pendingRequests++
        }
        return true
    }

    fun flushRequests(): Boolean {
        while (inFlightRequests.isNotEmpty()) {
            if (!queueRequest(inFlightRequests.removeFirst())) return false
        }
        // True only if a transfer is outstanding or a chunk is part-consumed.
        return currentRequest != null || pendingRequests > 0
    }

    private fun queueRequest(request: UsbRequest): Boolean {
        val buffer = requestBuffers.value.getValue(request)
        // clear gives the transfer the whole chunkBytes capacity; a queue failure sets hasFailed.
        buffer.clear()
        if (request.queue(buffer)) {
            pendingRequests++
            return true
        }
        errorMessage = "USB packet queue failed (${getBufferLabel()})"
        hasFailed = true
        return false
    }

    /**
     * Copies one frame into buffer from 0 and releases it at once, returning 0 when no frame is
     * available; buffer must hold byteCount bytes or put throws BufferOverflowException.
     */
    fun readInto(buffer: ByteBuffer): Int {
        val frame = takeSpareFrame() ?: return 0
        val length = frame.byteCount
        buffer.clear()
        val source = frame.buffer.duplicate()
        source.position(0)
        source.limit(length)
        buffer.put(source)
        buffer.position(0)
        releaseFrame(frame)
        return length
    }

    private fun cancelRequests() {
        // Every pool request is cancelled, then each outstanding one is reaped so none completes
        // later; a failed or null wait marks the stream failed.
        if (pendingRequests > 0) {
            requestPool.forEach { request -> runCatching { request.cancel() } }
            for (attempt in 0 until pendingRequests) {
                val completed = try {
                    connection.requestWait()
                } catch (failure: Exception) {
                    null
                }
                if (completed == null) {
                    hasFailed = true
                    break
                }
            }
            pendingRequests = 0
        }
        inFlightRequests.clear()
        // After a failed reap no request is made idle, so later queueRequests calls queue nothing.
        if (!hasFailed) {
            inFlightRequests.addAll(requestPool)
        }
    }

    fun releaseFrame(frame: BufferSlice) {
        if (frame.bufferIndex < 0) return
        exposureGate?.let { gate ->
            synchronized(gate.lock) {
                // Once the gate is closed or a stop is pending the buffer stays marked in use, so
                // nothing is queued into it during shutdown.
                if (!gate.closed && !gate.pending) {
                    inUse[frame.bufferIndex] = false
                    if (!hasFailed && !immediateMode) queueRequests()
                }
            }
            return
        }
        inUse[frame.bufferIndex] = false
        if (!hasFailed && !immediateMode) queueRequests()
    }

    /**
     * Rewinds every slice so their positions count received bytes from zero again.
     */
    private fun resetBuffer(index: Int) {
        queuedOffsets[index] = 0
        completedCounts[index] = 0
        receivedBytes[index] = 0
        bufferSlices[index].forEach { it.clear() }
    }

    /**
     * Builds slice end offsets, each step going to the nearer of offset + chunkBytes and the first
     * splitPoints entry, in array order, past offset and below packetSize; packetSize 10000,
     * chunkBytes 4096 and splitPoints [6000] give [4096, 6000, 10000].
     */
    private fun computeSplits(): List<Int> {
        val result = ArrayList<Int>()
        var offset = 0
        while (offset < packetSize) {
            val limit = splitPoints.firstOrNull { it > offset && it < packetSize } ?: packetSize
            val requested = offset + chunkBytes
            offset = minOf(limit, requested)
            result.add(offset)
        }
        return result.toList()
    }
}
