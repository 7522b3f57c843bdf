package app.device2

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.nio.ByteBuffer

object StreamStarter {

    /** (buffer bytes, initial submits) pairs, largest first. */
    val transferSizes = listOf(
        (4 * 1024 * 1024) to 3,
        (2 * 1024 * 1024) to 6,
        (1024 * 1024) to 8,
        (256 * 1024) to 16,
        (16 * 1024) to 64,
    )

    /** Vendor control requests, each with its label, request, register and value. */
    val registerSequence = listOf(
        VendorRequest("aa", 170, 0, 0),
        VendorRequest("bd 0000=0031", 189, 0, 49),
        VendorRequest("3000=1 standby", 182, 12288, 1),
        VendorRequest("a9", 169, 0, 0),
        VendorRequest("3004=0", 182, 12292, 0),
        VendorRequest("3000=0 release", 182, 12288, 0),
        VendorRequest("bd 0000=0021", 189, 0, 33),
    )

    /** The standby request on its own. */
    val standbyRequest = VendorRequest("3000=1 standby", 182, 12288, 1)

    /** Skips to the next frame boundary with bounded reads. False when the endpoint keeps failing,
     *  nothing arrives, or the stream stops short of a whole frame: every caller must then refuse
     *  the stream rather than serve a possibly misaligned one. */
    fun alignToFrame(
        connection: UsbDeviceConnection, endpoint: UsbEndpoint, frameBufferSize: Int,
        log: ArrayList<String>,
    ): Boolean {
        // Reads go through a 16 KiB scratch buffer, so a larger frame is skipped in several reads
        // and never held whole.
        val scratch = ByteArray(16 * 1024)
        val firstAsk = frameBufferSize.coerceIn(0, scratch.size)
        val started = System.nanoTime()
        // Each read waits up to 2000 ms. A negative result is a failure, and zero means nothing
        // arrived and leads to the refusal at the end.
        var total = connection.bulkTransfer(endpoint, scratch, 0, firstAsk, 2000)
        log.add("first read: rc=$total after ${(System.nanoTime() - started) / 1_000_000}ms")
        if (total < 0) {
            // A stalled endpoint refuses reads until the stall is cleared.
            clearStall(connection, endpoint.address)
            total = connection.bulkTransfer(endpoint, scratch, 0, firstAsk, 2000)
            log.add("first read after clearing the stall: rc=$total")
            if (total < 0) {
                log.add("the camera's data endpoint will not open at this size")
                return false
            }
        }
        // A short first read may have started mid-frame: keep reading up to the frame boundary.
        if (total > 0) {
            // The first read asks for at most frameBufferSize bytes, so it never exceeds one
            // frame and this check holds.
            require(
                frameBufferSize > 0 && 1 <= total && total <= frameBufferSize
            )
            while (total < frameBufferSize) {
                // Each request is capped at the scratch size. For a 100000-byte frame whose first
                // read was 16384 bytes, five more reads of 16384 follow, then one of 1696.
                var ask = frameBufferSize - total
                if (ask > scratch.size) {
                    ask = scratch.size
                }
                val count = connection.bulkTransfer(endpoint, scratch, 0, ask, 2000)
                // A failed or empty read ends the loop, and so does a count larger than requested.
                // The total check below then refuses the stream.
                if (count <= 0 || count > ask) {
                    break
                }
                total += count
            }
            log.add("skipped $total bytes to the frame boundary")
            return if (total != frameBufferSize) {
                // A partial alignment would leave every later frame shifted.
                log.add("incomplete frame alignment: $total/$frameBufferSize; refusing a misaligned stream")
                false
            } else {
                true
            }
        }
        log.add("no first frame to align to; refusing to start the pipeline")
        return false
    }

    /** The first bulk IN endpoint of [device] together with its interface index, or null. */
    fun findBulkInEndpoint(device: UsbDevice?): Pair<Int, UsbEndpoint>? {
        // A null device yields null.
        if (device != null) {
            for (i in 0 until device.interfaceCount) {
                val usbInterface: UsbInterface = device.getInterface(i)
                for (j in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(j)
                    // The first match wins, searching interfaces and then endpoints in index
                    // order. Any later bulk IN endpoint is ignored.
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        endpoint.direction == UsbConstants.USB_DIR_IN
                    ) {
                        return i to endpoint
                    }
                }
            }
        }
        return null
    }

    /** Sends CLEAR_FEATURE(ENDPOINT_HALT) to the endpoint; returns the control transfer's result. */
    fun clearStall(connection: UsbDeviceConnection, endpointAddress: Int): Int =
        connection.controlTransfer(2, 1, 0, endpointAddress, null, 0, 500)

    /** Runs [restart] and, for a free-running stream, realigns it the way the first start did. */
    fun restartAndAlign(
        restart: () -> Boolean, exposure: ((Long, () -> Boolean) -> Boolean)?,
        packetAlignedFrames: Boolean, marker: ByteArray?, connection: UsbDeviceConnection,
        endpoint: UsbEndpoint, frameBufferSize: Int, log: ArrayList<String>,
    ): Boolean {
        if (!restart()) {
            return false
        }
        // Triggered and packet-aligned streams are never realigned. A marker stream scans up to
        // three frames of data for its marker.
        if (exposure == null && !packetAlignedFrames) {
            return if (marker != null) {
                align(connection, endpoint, marker, frameBufferSize * 3L)
            } else {
                alignToFrame(connection, endpoint, frameBufferSize, log)
            }
        }
        return true
    }

    /**
     * Starts a fresh stream at the largest transfer size that delivers a whole first frame.
     * Returns null on failure; [stop] is run when no transfer size worked.
     */
    fun startStream(
        connection: UsbDeviceConnection, endpoint: UsbEndpoint, frameBufferSize: Int,
        log: ArrayList<String>, stop: () -> Unit, restart: () -> Boolean,
        setupOffsets: IntArray = IntArray(0), endOfFrameMarker: ByteArray? = null,
        preferNonBlocking: Boolean = true, packetAlignedFrames: Boolean = false,
        validator: ((ByteBuffer) -> Boolean)? = null,
        exposure: ((Long, () -> Boolean) -> Boolean)? = null,
        readTimeoutMs: Long = 0,
        quiesce: (() -> Boolean)? = null,
        /** True when the stream outlives this call; the first frame is then left in the reader's
         *  frame slot. */
        sharedWithReader: Boolean = false,
    ): UsbFrameReader? {
        // A triggered stream may not use an end-of-frame marker or setup offsets. Breaking this
        // throws before any read.
        require(exposure == null || endOfFrameMarker == null && setupOffsets.isEmpty())
        val triggered = exposure != null
        if (triggered) {
            log.add("triggered stream: queue reads before each exposure")
        } else if (packetAlignedFrames) {
            // Packet-aligned streams start without alignment reads.
            require(setupOffsets.isEmpty() && endOfFrameMarker == null)
            log.add("packet-aligned stream: fresh sensor frame origin, preserving cross-frame bytes")
        } else if (endOfFrameMarker != null) {
            // The limit is a Long so that three frames cannot overflow Int, which would happen
            // above 715827882 bytes per frame.
            val limit = frameBufferSize * 3L
            if (!align(connection, endpoint, endOfFrameMarker, limit)) {
                // Clears the stall so a later caller can read from the endpoint again.
                clearStall(connection, endpoint.address)
                log.add("no end-of-frame packet in $limit bytes")
                return null
            }
            log.add("aligned on the end-of-frame packet")
        } else if (!alignToFrame(connection, endpoint, frameBufferSize, log)) {
            return null
        }
        // One direct buffer is reused for the first frame at every transfer size tried.
        val frameBuffer = ByteBuffer.allocateDirect(frameBufferSize)
        // Packet-aligned streams try 64 KiB and then 16 KiB transfers, six submits each; other
        // paths use the shared ladder.
        val transferSizes = if (packetAlignedFrames) {
            listOf((64 * 1024) to 6, (16 * 1024) to 6)
        } else {
            this.transferSizes
        }
        // Sizes are tried in list order. Each failure stops the reader, then restarts and realigns
        // the sensor before the next size.
        for ((bytes, submits) in transferSizes) {
            // The reader is persistent only when it is neither triggered nor sharing its stream
            // with the caller's reader.
            val reader = UsbFrameReader(
                connection, endpoint, frameBufferSize, bytes, submits, stop, setupOffsets,
                endOfFrameMarker, preferNonBlocking, packetAlignedFrames, validator,
                /* persistent = */ !triggered && !sharedWithReader, exposure, readTimeoutMs, quiesce,
            )

            if (reader.allRequests.isEmpty()) {
                // Nothing could be submitted at this size.
                reader.stop(null)
                if (!restartAndAlign(
                        restart, exposure, packetAlignedFrames, endOfFrameMarker, connection, endpoint,
                        frameBufferSize, log,
                    )
                ) {
                    log.add("could not restart after ${bytes / 1024}KiB x$submits")
                    return null
                }
                continue
            }

            val filled = reader.readFrame(frameBuffer)
            // Only a completely filled frame counts. A short fill moves on to the next smaller
            // size.
            if (filled == frameBufferSize) {
                log.add("streaming at ${bytes / 1024}KiB x$submits")
                if (sharedWithReader) {
                    // The first frame leaves with the reader in its frame slot.
                    val first = BufferSlice(frameBuffer, filled, -1)
                    // Throws IllegalStateException if the slot already holds a frame. The lock
                    // keeps the check and the store together.
                    synchronized(reader.frameSlot) {
                        check(reader.frameSlot.value == null)
                        reader.frameSlot.value = first
                    }
                }
                return reader
            }
            log.add("${bytes / 1024}KiB x$submits -> $filled/$frameBufferSize, trying smaller")
            reader.stop(null)
            // The stall is cleared before restarting, so the next attempt can read from the
            // endpoint.
            clearStall(connection, endpoint.address)
            if (!restartAndAlign(
                    restart, exposure, packetAlignedFrames, endOfFrameMarker, connection, endpoint,
                    frameBufferSize, log,
                )
            ) {
                log.add("could not restart after ${bytes / 1024}KiB x$submits")
                return null
            }
        }
        log.add("no transfer size produced a whole frame")
        // Only this path runs [stop]. The earlier null returns leave stopping to the caller.
        stop()
        return null
    }

    /**
     * Reads and discards data until a read returns exactly [marker], so the next frame the pipeline
     * reads starts at its first byte. False after [limit] bytes without the marker or after three
     * failed reads in a row.
     */
    fun align(
        connection: UsbDeviceConnection, endpoint: UsbEndpoint, marker: ByteArray, limit: Long,
    ): Boolean {
        val scratch = ByteArray(16 * 1024)
        var consecutiveFailures = 0
        var discarded = 0L
        // The limit is checked before each read, so the bytes discarded can exceed it by up to one
        // 16 KiB read.
        while (discarded < limit) {
            val count = connection.bulkTransfer(endpoint, scratch, 0, scratch.size, 2000)
            if (count > 0) {
                discarded += count
                // The end-of-frame packet arrives as a read exactly the marker's length.
                if (count == marker.size && scratch.copyOfRange(0, count).contentEquals(marker)) {
                    return true
                }
                consecutiveFailures = 0
            } else if (++consecutiveFailures >= 3) {
                return false
            }
        }
        return false
    }
}
