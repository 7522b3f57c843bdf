package com.solriza.planitearth

import android.util.Log
import app.device2.PreviewEncodeTask
import sample.SampleDepth
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * All the live state behind one open camera: the loop thread, the optional
 * recording, and the optional ring-buffer stream sink.
 */
class AstroCameraState(
    val frameSource: FrameStream,
    val width: Int,
    val height: Int,
    /** Bytes per pixel as the SDK delivers it. */
    val bytesPerPixel: Int,
    /** Where in each buffer the pixels start. */
    val frameOffset: Int,
    /** Pixel format of the frames. */
    val pixelFormat: PixelFormat,
    val packed: Boolean,
    val colorCode: Int,
    altAlgorithm: Boolean,
    cfaAware: Boolean,
    val frameHook: ((ByteBuffer) -> Unit)?,
    /** The camera's sample bit depth, used when frames have 2 bytes per pixel. */
    sampleBits: Int,
    val transform: FrameConverter?,
    val converter: ((ByteBuffer) -> ByteBuffer?)?,
    /** Frame rate cap for processed frames (0 = no cap). */
    val maxFps: Int,
    val handler: AstroFrameForwarder,
    val onStopped: (Any?) -> Any?,
) {
    /** The active sample depth: 8 bits unless frames have 2 bytes per pixel. */
    val bitDepth = SampleDepth(0).also { depth ->
        val bits = if (bytesPerPixel == 2) sampleBits else 8
        // Bits are 8 unless frames have 2 bytes per pixel. For 12 bits, maxValue is 4095 and shift
        // is 4, so a sample shifted right by shift fits 0..255.
        depth.bits = bits
        // Only 8 to 16 bits are accepted. Any other depth throws IllegalArgumentException, and the
        // state is never built.
        require(8 <= bits && bits < 17)
        depth.maxValue = (1 shl bits) - 1
        depth.shift = bits - 8
    }
    /** Debayers frames for recording. */
    val packer = BayerConverter(
        pixelFormat, width, height, colorCode, altAlgorithm, cfaAware,
    )
    val running = AtomicBoolean(false)
    val finished = AtomicBoolean(false)

    /** The thread running [run]. */
    var thread: Thread? = null

    /** Set by the API, cleared by the loop, which captures that frame. */
    val sampleRequested = AtomicBoolean(false)
    /** Rows the latest [sampleBytes] was taken from. */
    @Volatile
    var sampleRows = IntArray(0)

    /** When set, the next recorded frame first replays the frames buffered in [sink]. */
    val replayPending = AtomicBoolean(false)

    /** The active recording, or null. */
    var recording: RecordingWriter? = null

    /** Rows of the latest sampled frame, or null. */
    @Volatile
    var sampleBytes: ByteArray? = null

    /** Name and location of the last finished recording. */
    var recordingName: String? = null
    var recordingPath: String? = null

    /** Stop condition for the current recording; 0 = none. */
    var maxFrames = 0
    var deadlineNanos = 0L

    /** Told when a recording ends: name, location, result and an error or reason. */
    var listener: DispatchFunction? = null

    /** Stream sink fed each frame while nothing is recording. */
    @Volatile
    var sink: ByteBufferRing? = null

    /** True while a preview frame is being rendered on [executor]. */
    @Volatile
    var rateLogged = false

    /** Latest preview statistics, for the live status endpoint. */
    @Volatile
    var status: Map<String, Any?> = emptyMap()

    /**
     * A single thread, so at most one preview render runs at once.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * The preview task hands frames back through this queue. Only the loop thread releases them to
     * the source.
     */
    val pending = ConcurrentLinkedQueue<BufferSlice>()

    /**
     * Measures a frame for the exposure meter without debayering it: every
     * fourth 2x2 cell is sampled, giving per cell position the maximum (as a
     * fraction of full scale), and for the brightest position the clipped
     * fraction and a 256-bin histogram.
     */
    fun analyze(buffer: ByteBuffer): HistogramResult {
        val rowBytes = width * bytesPerPixel
        val wide = bytesPerPixel == 2
        val limit = buffer.capacity()
        val maxval = bitDepth.maxValue
        val scale = maxval.toDouble()
        // For 12 bits, scale is 4095, clipAt is 4074 and neighborLimit is 3685.
        val clipAt = (0.995 * scale).toInt()
        val neighborLimit = (scale * 0.9).toInt()
        val maxima = IntArray(4)
        val brightCounts = LongArray(4)
        val fullHistograms = Array(4) { IntArray(256) }
        var cells = 0L

        var y = 0
        // x and y both step by 4, so only the 2x2 cell at every second cell position in each
        // direction is read.
        while (y + 1 < height) {
            val rowStarts = intArrayOf(y * rowBytes, (y + 1) * rowBytes)
            var x = 0
            while (x + 1 < width) {
                for (sub in 0 until 4) {
                    val row = sub shr 1
                    val offset = (x + (sub and 1)) * bytesPerPixel + rowStarts[row]
                    // A sample past the buffer's capacity is skipped, but its cell is still
                    // counted in cells.
                    if (offset + bytesPerPixel <= limit) {
                        val raw = readSample(buffer, offset, wide)
                        var value = raw
                        if (raw >= clipAt) {
                            // A clipped sample between two clearly unclipped
                            // same-colour neighbours takes their mean.
                            val left = offset - bytesPerPixel * 2
                            // Two pixels away is the nearest sample of the same Bayer colour in
                            // this row.
                            val right = offset + bytesPerPixel * 2
                            // The left neighbour must lie in the same row, or it is treated as
                            // missing (-1).
                            val leftValue = if (left >= rowStarts[row]) readSample(buffer, left, wide) else -1
                            var rightValue = -1
                            if (right + bytesPerPixel <= limit && right < rowStarts[row] + rowBytes) {
                                rightValue = readSample(buffer, right, wide)
                            }
                            // Both neighbours must be present and below 90% of full scale.
                            // Otherwise the clipped raw value is kept.
                            if (leftValue >= 0 && leftValue < neighborLimit &&
                                rightValue >= 0 && rightValue < neighborLimit
                            ) {
                                value = (leftValue + rightValue) / 2
                            }
                        }
                        val clamped = value.coerceIn(0, maxval)
                        if (clamped > maxima[sub]) maxima[sub] = clamped
                        // Counted after neighbour repair, so only samples that stay clipped count
                        // as bright.
                        if (clamped >= clipAt) brightCounts[sub]++
                        fullHistograms[sub][clamped.coerceIn(0, bitDepth.maxValue) ushr bitDepth.shift]++
                    }
                }
                cells++
                x += 4
            }
            y += 4
        }
        // readSample uses absolute reads, so this only leaves the caller with position 0.
        buffer.position(0)

        // The cell position with the highest maximum is reported. On ties the lowest index wins.
        var fullIndex = 0
        for (i in 1 until 4) {
            if (maxima[i] > maxima[fullIndex]) fullIndex = i
        }
        // The clipped fraction is bright samples at that position divided by all sampled cells,
        // and 0 for an empty frame.
        return HistogramResult(
            DoubleArray(4) { maxima[it] / scale },
            if (cells == 0L) 0.0 else brightCounts[fullIndex].toDouble() / cells,
            fullHistograms[fullIndex],
        )
    }

    /** The capture loop, run on [thread]. */
    fun run() {
        val rgb = if (pixelFormat.isRgbOrMono()) ByteArray(packer.outputSize) else null
        // Preview subsampling factor. For example, 3000x2000 gives step 3 and a 1000x666 preview;
        // frames up to 1535 on the long side keep step 1.
        val step = maxOf(1, maxOf(width, height) / 768)
        val previewWidth = width / step
        val previewHeight = height / step
        val pixels = IntArray(previewWidth * previewHeight)
        var sampleWindowStart = System.nanoTime()
        var logWindowStart = System.nanoTime()
        var inForwarder = 0L
        var waitingNanos = 0L
        var frames = 0
        var shortFrames = 0
        var lastSampleNanos = 0L
        var lastFrameNanos = 0L
        var lastPreviewNanos = 0L
        var sinceSample = 0
        var shortRun = 0
        var successful = 0
        var failures = 0
        var reason: String? = null
        while (running.get()) {
            // Frames the preview task is done with go back to the source.
            while (true) {
                // Frames returned by the preview task are released here, before a new spare frame
                // is taken.
                val done = pending.poll() ?: break
                frameSource.releaseFrame(done)
            }
            // Measure the time spent waiting for a frame and the time spent
            // working on it separately.
            val before = System.nanoTime()
            // The time since the previous take ended is time spent working on that frame.
            if (lastSampleNanos != 0L) inForwarder += before - lastSampleNanos
            val frame: BufferSlice?
            frame = frameSource.takeSpareFrame()
            lastSampleNanos = System.nanoTime()
            waitingNanos += lastSampleNanos - before
            // A null frame counts as 0 bytes, which is an empty frame.
            val received = frame?.byteCount ?: 0
            val packetSize = frameSource.packetSize
            if (received == packetSize) {
                frames++
            } else {
                shortFrames++
            }
            val elapsed = lastSampleNanos - logWindowStart
            // Statistics cover 5-second windows and are reset afterwards.
            if (elapsed >= 5_000_000_000L) {
                val seconds = elapsed / 1e9
                val fps = frames / seconds
                val waitMs = if (frames > 0) waitingNanos / 1e6 / frames else 0.0
                val forwardMs = if (frames > 0) inForwarder / 1e6 / frames else 0.0
                val bytesPerSecond = frames.toDouble() * packetSize / seconds
                Log.i(
                    "PlanItASI",
                    "preview: %.1f fps over %.1fs (%d frames, %d short); per frame %.1fms waiting, %.1fms working; bytes/s %.0fM".format(fps, seconds, frames, shortFrames, waitMs, forwardMs, bytesPerSecond / 1e6),
                )
                status = mapOf(
                    "fps" to fps,
                    "waitMs" to waitMs,
                    "workMs" to forwardMs,
                    "short" to shortFrames,
                    "bytesPerSecond" to bytesPerSecond,
                    "transfer" to frameSource.getBufferLabel(),
                )
                logWindowStart = lastSampleNanos
                inForwarder = 0L
                waitingNanos = 0L
                frames = 0
                shortFrames = 0
            }
            // Set once the frame belongs to the preview task.
            var handedOff = false
            // Every continue or break below still runs the finally, so each frame not handed to
            // the preview is released.
            try {
                if (received != frameSource.packetSize) {
                    reason = frameSource.errorMessage
                    // Any error message from the source ends the loop and becomes the stop reason.
                    if (reason != null) break
                    shortRun++
                    if (shortRun == 1 || shortRun % 64 == 0) {
                        Log.w("PlanItASI", "preview: short frame $received/${frameSource.packetSize} ($shortRun so far)")
                    }
                    // failures counts only consecutive empty frames. A partial or good frame
                    // resets it to 0.
                    if (received == 0) {
                        if (frameSource.hasFailed) {
                            reason = "disconnected"
                            break
                        }
                        // Give up after three empty frames in a row.
                        if (++failures >= 3) {
                            reason = "the camera stopped sending"
                            break
                        }
                        continue
                    }
                    // Only when it is definitely starvation: no good frame
                    // at all and a long run of them.
                    if (successful == 0 && shortRun >= 24) {
                        // Starvation is reported only before the first good frame. After that,
                        // short frames are skipped indefinitely.
                        reason = "starved"
                        break
                    }
                    // Other partial buffer: return it, don't kill the
                    // stream.
                    failures = 0
                    continue
                }
                if (maxFps > 0) {
                    val now = System.nanoTime()
                    // With maxFps 10, frames closer than 100 ms to the last kept one are dropped
                    // and released. The first frame always passes, since lastFrameNanos starts at
                    // 0.
                    if (now - lastFrameNanos < 1_000_000_000L / maxFps) continue
                    lastFrameNanos = now
                }
                successful++
                sinceSample++
                val active = frame!!.buffer
                // duplicate() keeps the source buffer's position untouched. The slice starts at
                // the pixels.
                val image = if (frameOffset > 0) {
                    active.duplicate().apply { position(frameOffset) }.slice()
                } else {
                    active
                }
                frameHook?.invoke(image)
                val custom = converter?.invoke(image)
                // The custom converter wins. If it returns null, transform is used, and then the
                // unconverted image.
                val converted = custom ?: transform?.convert(image) ?: image
                val writer = recording
                if (writer != null) {
                    val failure = runCatching {
                        // compareAndSet makes the replay happen once, on the first frame written
                        // after the flag is set.
                        if (replayPending.compareAndSet(
                                true,
                                false,
                            )
                        ) {
                            sink?.let { ring ->
                                // Buffered frames go to the recording first.
                                ring.forEachBuffer { buffered, _ ->
                                    if (rgb != null) {
                                        packer.convert(buffered, rgb)
                                        writer.writeFrame(System.currentTimeMillis(), rgb)
                                    } else {
                                        writer.writeFrame(System.currentTimeMillis(), buffered)
                                    }
                                }
                                Log.i("PlanItASI", "recording: replayed ${writer.frameCount} buffered frame(s)")
                            }
                        }
                        if (rgb != null) {
                            // Debayer before writing.
                            packer.convert(converted, rgb)
                            writer.writeFrame(System.currentTimeMillis(), rgb)
                        } else {
                            // Otherwise the frame is written as delivered.
                            writer.writeFrame(System.currentTimeMillis(), converted)
                        }
                    }
                    // A write failure ends the recording. The listener gets the error message as
                    // the reason.
                    val writeError = failure.exceptionOrNull()
                    if (writeError != null) {
                        Log.w("PlanItASI", "recording stopped: could not write", writeError)
                        // Name and location are read before finishRecording clears recording.
                        val name = writer.output.path
                        val localUri = writer.getUri()
                        val recorded = finishRecording()
                        listener?.invoke(
                            name,
                            localUri,
                            recorded,
                            writeError.message ?: writeError.javaClass.simpleName ?: "could not write",
                        )
                    } else if (!(
                        (maxFrames > 0 && writer.frameCount >= maxFrames) ||
                            (deadlineNanos > 0 && System.nanoTime() >= deadlineNanos)
                        )
                    ) {
                        // Keep going.
                    } else {
                        val name = writer.output.path
                        val localUri = writer.getUri()
                        val recorded = finishRecording()
                        listener?.invoke(name, localUri, recorded, null)
                    }
                }
                // A frame that went to a recording does not go to the sink.
                if (writer == null) {
                    // writer was read at the start of this frame, so the frame that ends a
                    // recording is not fed to the sink either.
                    sink?.write(converted)
                }
                // Twelve evenly spaced rows for the histogram endpoint.
                if (sampleRequested.compareAndSet(true, false)) {
                    val rowBytes = width * bytesPerPixel
                    // Rows spread from top to bottom. For height 1000 they are 0, 90, 181, … 999.
                    val rows = IntArray(12) { (height - 1) * it / 11 }
                    val crop = ByteArray(12 * rowBytes)
                    // If the copy fails, an empty array is published so a waiting reader still
                    // sees a result.
                    try {
                        for (i in 0 until 12) {
                            converted.position(rows[i] * rowBytes)
                            converted.get(crop, i * rowBytes, rowBytes)
                        }
                        // The bulk get moved the position, and it is reset before the buffer goes
                        // to the preview task.
                        converted.position(0)
                        sampleRows = rows
                        // sampleRows is written before sampleBytes, so a reader that sees the new
                        // bytes also sees their rows.
                        sampleBytes = crop
                    } catch (_: Throwable) {
                        sampleBytes = ByteArray(0)
                    }
                }
                // At most one preview render every 100 ms, and only when the
                // previous one is done.
                val now = System.nanoTime()
                // rateLogged is set here and never cleared in this class. No further preview is
                // scheduled until it is cleared.
                if ((now - lastPreviewNanos) / 1_000_000 >= 100 && !rateLogged) {
                    val fps = sinceSample * 1e9 / (now - sampleWindowStart)
                    rateLogged = true
                    // From here the preview task owns the frame, and the finally leaves it alone.
                    handedOff = true
                    executor.execute(PreviewEncodeTask(this, converted, pixels, previewWidth, previewHeight, step, fps, successful, frame))
                    sampleWindowStart = now
                    lastPreviewNanos = now
                    sinceSample = 0
                }
                failures = 0
            } finally {
                if (frame != null && !handedOff) frameSource.releaseFrame(frame)
            }
        }
        // running is also cleared when the loop broke on its own.
        running.set(false)
        executor.shutdown()
        // The loop waits up to 1 s for a render in progress, so that frames it returns can be
        // released below.
        runCatching { executor.awaitTermination(1, TimeUnit.SECONDS) }
        while (true) {
            val done = pending.poll() ?: break
            frameSource.releaseFrame(done)
        }
        recording?.let { writer ->
            val name = writer.output.path
            val localUri = writer.getUri()
            val recorded = finishRecording()
            // Report the recording still open when the loop ended, with the
            // reason the loop stopped.
            listener?.invoke(name, localUri, recorded, reason ?: "the live view ended")
        }
        // Notify unless [finished] was already set.
        if (!finished.get()) onStopped.invoke(reason)
    }

    /**
     * Renders a strided sample of the frame into [pixels] as ARGB: each 2x2
     * Bayer cell gives one colour pixel when [packed], else each sample is
     * shown as grey.
     */
    fun fillPixels(buffer: ByteBuffer, pixels: IntArray, columns: Int, rows: Int, step: Int) {
        val bpp = this.bytesPerPixel
        if (this.packed && pixelFormat != PixelFormat.MONO8) {
            val bits = bitDepth.bits
            var index = 0
            for (row in 0 until rows) for (col in 0 until columns) {
                // Clearing the low bit aligns the sample to an even row and column, the top-left
                // of a Bayer cell.
                val sy = row * step and 1.inv()
                val sx = col * step and 1.inv()
                val base = (sy * this@AstroCameraState.width + sx) * bpp
                val second = base + bpp
                val third = base + this@AstroCameraState.width * bpp
                val fourth = third + bpp
                val quad = intArrayOf(
                    readSampleAt(bpp, bits, buffer, base),
                    readSampleAt(bpp, bits, buffer, second),
                    readSampleAt(bpp, bits, buffer, third),
                    readSampleAt(bpp, bits, buffer, fourth),
                )
                // Red's place in the cell by colour code; blue is diagonally opposite.
                val red = when (colorCode) {
                    // Colour codes 9, 10 and 11 put red at cell index 1, 2 and 3. Any other code
                    // puts it at 0.
                    9 -> 1
                    10 -> 2
                    11 -> 3
                    else -> 0
                }
                // 0 pairs with 3 and 1 with 2, the diagonal positions in a 2x2 cell.
                val blue = 3 - red
                // g is the two greens plus blue. Subtracting blue and halving gives the green
                // average.
                val g = quad[0] + quad[1] + quad[2] + quad[3] - quad[red]
                val redValue = quad[red]
                val blueValue = quad[blue]
                val greenAvg = (g - blueValue) / 2
                pixels[index++] = blueValue or ((redValue shl 16) or -0x1000000 or (greenAvg shl 8))
            }
        } else {
            val rowBytes = this@AstroCameraState.width * bpp
            val limit = buffer.capacity()
            var index = 0
            for (row in 0 until rows) {
                // The row starts at source row row*step. Columns then advance step samples at a
                // time.
                var offset = row * step * rowBytes
                for (col in 0 until columns) {
                    val next = offset + bpp
                    // Samples outside the buffer show as black.
                    var gray = if (next <= limit && offset >= 0 && next <= buffer.limit()) {
                        var v = buffer.get(offset).toInt() and 0xFF
                        if (bpp == 2) v = v or ((buffer.get(offset + 1).toInt() and 0xFF) shl 8)
                        // The sample drops to 8 bits. For 12 bits, 4095 shifts right by 4 to 255.
                        v ushr bitDepth.shift
                    } else {
                        0
                    }
                    // Values above the declared depth would spill into other channels, so they are
                    // capped at 255.
                    if (gray > 0xFF) gray = 0xFF
                    pixels[index++] = -0x1000000 or (gray shl 16) or (gray shl 8) or gray
                    offset += step * bpp
                }
            }
        }
    }

    // Closes the current recording and remembers its name and location;
    // returns the writer's result, or 0 without a recording.
    fun finishRecording(): Int {
        val writer = recording ?: return 0
        // recording is cleared before finish(), so the loop writes nothing more to this writer.
        recording = null
        recordingName = writer.output.path
        recordingPath = writer.getUri()
        return writer.finish()
    }

    companion object {
        /** One sample at byte [index] brought to 8 bits; a sample outside the buffer reads 0. */
        @JvmStatic
        fun readSampleAt(bytesPerPixel: Int, bits: Int, buffer: ByteBuffer, index: Int): Int {
            if (index < 0 || index + bytesPerPixel > buffer.limit()) return 0
            return (readSample(buffer, index, bytesPerPixel == 2) ushr (bits - 8)).coerceAtMost(0xFF)
        }

        /** One sample at byte [index]: little-endian 16-bit when [wide], else 8-bit. */
        @JvmStatic
        fun readSample(buffer: ByteBuffer, index: Int, wide: Boolean): Int {
            if (wide) {
                val first = buffer.get(index).toInt() and 0xFF
                val second = buffer.get(index + 1).toInt() and 0xFF
                // Little-endian: bytes 0x34 and 0x12 read as 0x1234.
                return first or (second shl 8)
            }
            return buffer.get(index).toInt() and 0xFF
        }
    }
}
