package com.solriza.planitearth

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.nio.ByteBuffer

/**
 * Shared bulk IN streaming: transfer sizing, frame alignment, and endpoint
 * stall recovery.
 */
object BulkStreamer {

    /** Transfer size and queue depth candidates, largest first. */
    val TRANSFER_SIZES = listOf(
        4 * 1024 * 1024 to 3,
        2 * 1024 * 1024 to 6,
        1024 * 1024 to 8,
        256 * 1024 to 16,
        16 * 1024 to 64,
    )

    val STARTUP_REGISTERS = listOf(
        ExposureStep("aa", 0xaa, 0x0000, 0x0000),
        ExposureStep("bd 0000=0031", 0xbd, 0x0000, 0x0031),
        ExposureStep("3000=1 standby", 0xb6, 0x3000, 0x0001),
        ExposureStep("a9", 0xa9, 0x0000, 0x0000),
        ExposureStep("3004=0", 0xb6, 0x3004, 0x0000),
        ExposureStep("3000=0 release", 0xb6, 0x3000, 0x0000),
        ExposureStep("bd 0000=0021", 0xbd, 0x0000, 0x0021),
    )

    /**
     * Same write as the third entry of STARTUP_REGISTERS.
     */
    val STANDBY_REGISTER = ExposureStep("3000=1 standby", 0xb6, 0x3000, 0x0001)

    /**
     * Reads and discards data up to the next frame boundary, assuming the
     * first read starts a frame.
     */
    fun alignFirstFrame(
        connection: UsbDeviceConnection,
        input: UsbEndpoint,
        frameSize: Int,
        log: ArrayList<String>,
    ): Boolean {
        val scratch = ByteArray(16 * 1024)
        val firstAsk = frameSize.coerceIn(0, scratch.size)
        val startedAt = System.nanoTime()
        // A single read of at most 16 KiB and one frame, with a 2000 ms timeout. A negative result
        // gets one stall clear and one retry before alignment is abandoned.
        val first = connection.bulkTransfer(input, scratch, 0, firstAsk, 2000)
        log.add("first read: rc=$first after ${(System.nanoTime() - startedAt) / 1_000_000}ms")
        var consumed = 0
        if (first < 0) {
            clearEndpointStall(connection, input.address)
            val retry = connection.bulkTransfer(input, scratch, 0, firstAsk, 2000)
            log.add("first read after clearing the stall: rc=$retry")
            if (retry < 0) {
                log.add("the camera's data endpoint will not open at this size")
                return false
            }
            consumed = retry
        } else {
            consumed = first
        }
        // A zero-length read gives no frame origin to count from, so alignment is refused rather
        // than guessed.
        if (consumed <= 0) {
            log.add("no first frame to align to; refusing to start the pipeline")
            return false
        }
        // The first read asks for at most one frame, so this holds.
        require(frameSize > 0 && consumed in 1..frameSize)
        while (consumed < frameSize) {
            // Capping the read at the remaining bytes keeps the loop from reading past the
            // boundary. For example, with frameSize 100000 and 16384 already consumed, five
            // 16384-byte reads follow and then one of 1696.
            val want = minOf(scratch.size, frameSize - consumed)
            val got = connection.bulkTransfer(input, scratch, 0, want, 2000)
            // A timeout, an error, a zero read or an oversized read ends the loop. The count check
            // below then reports the shortfall.
            if (got <= 0 || got > want) break
            consumed += got
        }
        log.add("skipped $consumed bytes to the frame boundary")
        if (consumed != frameSize) {
            log.add("incomplete frame alignment: $consumed/$frameSize; refusing a misaligned stream")
            return false
        }
        return true
    }

    /**
     * Returns the interface index and the first bulk IN endpoint in enumeration order. Returns
     * null when there is no device or no such endpoint.
     */
    fun findInputEndpoint(device: UsbDevice?): Pair<Int, UsbEndpoint>? {
        if (device == null) return null
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_IN
                ) {
                    return i to ep
                }
            }
        }
        return null
    }

    /** Sends CLEAR_FEATURE(ENDPOINT_HALT) to clear a stall on the given endpoint address. */
    fun clearEndpointStall(connection: UsbDeviceConnection, endpoint: Int): Int =
        connection.controlTransfer(0x02, 0x01, 0, endpoint, null, 0, 500)

    /**
     * Runs the given action and, unless the stream is triggered or packet-aligned,
     * aligns the stream to a frame boundary again.
     */
    fun restartCapture(
        stop: () -> Any?,
        triggerRequest: (() -> Boolean)?,
        packetAlignedExposure: Boolean,
        endOfFrame: ByteArray?,
        connection: UsbDeviceConnection,
        input: UsbEndpoint,
        frameSize: Int,
        log: ArrayList<String>,
    ): Boolean {
        // A result other than true ends the restart with no alignment. Triggered and
        // packet-aligned streams return true without reading anything.
        if (stop() != true) return false
        return if (triggerRequest != null || packetAlignedExposure) {
            true
        } else if (endOfFrame != null) {
            // The marker search reads at most three frames' worth of bytes.
            alignToEndMarker(connection, input, endOfFrame, frameSize.toLong() * 3)
        } else {
            alignFirstFrame(connection, input, frameSize, log)
        }
    }

    /**
     * Walks the size candidates and returns the first one that
     * assembles a whole frame, or null.
     *
     * @param frameSize bytes per frame
     * @param log detail lines for the owner's log
     * @param endOfFrame end-of-frame packet; alignment walks to it
     * @param triggerRequest triggered mode: no alignment here, the stream queues
     *   reads before each exposure
     */
    fun startStream(
        connection: UsbDeviceConnection,
        endpoint: UsbEndpoint,
        frameSize: Int,
        log: ArrayList<String>,
        stop: () -> Any?,
        restart: () -> Any?,
        stage: IntArray = IntArray(0),
        endOfFrame: ByteArray? = null,
        packetAlignedExposure: Boolean = false,
        events: ((ByteBuffer, Int) -> Boolean)? = null,
        triggerRequest: (() -> Boolean)? = null,
        exposureLimitMs: Long = 0,
        isCancelled: (() -> Boolean)? = null,
        produceForCallback: Boolean = false,
    ): FrameStream? {
        // Triggered mode cannot be combined with an end marker or a stage list. Breaking this rule
        // throws IllegalArgumentException.
        require(!(triggerRequest != null && (endOfFrame != null || stage.isNotEmpty())))
        if (triggerRequest != null) {
            log.add("triggered stream: queue reads before each exposure")
        } else if (packetAlignedExposure) {
            require(stage.isEmpty() && endOfFrame == null)
            log.add("packet-aligned stream: fresh sensor frame origin, preserving cross-frame bytes")
        } else if (endOfFrame != null) {
            // The search is bounded at three frames. For example, frameSize 1000000 allows 3000000
            // bytes.
            val limit = frameSize.toLong() * 3
            if (!alignToEndMarker(connection, endpoint, endOfFrame, limit)) {
                clearEndpointStall(connection, endpoint.address)
                log.add("no end-of-frame packet in $limit bytes")
                return null
            }
            log.add("aligned on the end-of-frame packet")
        } else if (!alignFirstFrame(connection, endpoint, frameSize, log)) {
            return null
        }
        // One frame-sized direct buffer is reused for every candidate.
        val buffer = ByteBuffer.allocateDirect(frameSize)
        // Packet-aligned streams try only 64 KiB and 16 KiB transfers, six of each.
        val candidates = if (packetAlignedExposure)
            listOf((64 * 1024) to 6, (16 * 1024) to 6)
        else
            TRANSFER_SIZES
        for ((size, count) in candidates) {
            val stream = FrameStream(
                connection,
                endpoint,
                frameSize,
                size,
                count,
                stop,
                stage,
                endOfFrame,
                keepDraining = true,
                immediateMode = packetAlignedExposure,
                frameMarkerValidator = events,
                markerPending = triggerRequest == null && !produceForCallback,
                exposeCallback = triggerRequest,
                waitTimeoutMs = exposureLimitMs,
                cancelCheck = isCancelled,
            )
            // No transfer could be queued for this size.
            if (stream.requestPool.isEmpty()) {
                // When no transfer could be queued, the stream is stopped and capture is restarted
                // before the next, smaller size is tried.
                stream.stop(null)
                if (!restartCapture(
                        restart,
                        triggerRequest,
                        packetAlignedExposure,
                        endOfFrame,
                        connection,
                        endpoint,
                        frameSize,
                        log,
                    )
                ) {
                    log.add("could not restart after ${size / 1024}KiB x$count")
                    return null
                }
                continue
            }
            // Only a read of exactly frameSize accepts this size. Any shorter result falls through
            // to the next candidate.
            val read = stream.readInto(buffer)
            if (read == frameSize) {
                log.add("streaming at ${size / 1024}KiB x$count")
                if (produceForCallback) {
                    // Hand the first frame over; the slot must still be empty.
                    val slot = stream.spareFrameSlot
                    val frame = BufferSlice(buffer, frameSize, -1)
                    synchronized(slot) {
                        // Throws IllegalStateException if the slot already holds a frame.
                        check(slot.element == null)
                        slot.element = frame
                    }
                }
                return stream
            }
            log.add("${size / 1024}KiB x$count -> $read/$frameSize, trying smaller")
            stream.stop(null)
            // The endpoint halt is cleared before restarting, so the next size starts from a
            // cleared endpoint.
            clearEndpointStall(connection, endpoint.address)
            if (!restartCapture(
                    restart,
                    triggerRequest,
                    packetAlignedExposure,
                    endOfFrame,
                    connection,
                    endpoint,
                    frameSize,
                    log,
                )
            ) {
                log.add("could not restart after ${size / 1024}KiB x$count")
                return null
            }
        }
        log.add("no transfer size produced a whole frame")
        // Reached only after every candidate failed. The action's result is ignored here.
        stop()
        return null
    }

    /**
     * Reads stream data until a single transfer equals the end-of-frame marker,
     * reading at most maxBytes and giving up after three failed reads in a row.
     */
    fun alignToEndMarker(
        connection: UsbDeviceConnection,
        endpoint: UsbEndpoint,
        marker: ByteArray,
        maxBytes: Long,
    ): Boolean {
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        var failures = 0
        while (total < maxBytes) {
            // The marker only matches when one transfer returns exactly the marker's length and
            // content. Marker bytes inside a longer transfer are not found.
            val n = connection.bulkTransfer(endpoint, buffer, 0, buffer.size, 2000)
            if (n <= 0) {
                // Three failed reads in a row end the search. Any successful read resets the
                // count, and failed reads add nothing to total.
                if (++failures >= 3) break
                continue
            }
            failures = 0
            total += n
            if (n == marker.size && buffer.copyOfRange(0, n).contentEquals(marker)) return true
        }
        return false
    }
}
