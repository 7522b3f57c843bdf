package app.device2

import android.util.Log
import app.dispatch.FinishCallback
import calibration.BufferSpec
import levels.Roi
import plugin.bridge.RecordingListener
import replay.ReplayTask
import threads.NamedThreadFactory
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Everything the preview does to a raw frame: reading it from the camera, brightness analysis,
 * 8-bit display conversion, and feeding the recording and the stream sink.
 */
class FrameStream(
	val frameReader: UsbFrameReader,
	val width: Int,
	val height: Int,
	val bytesPerSample: Int,
	val dataOffset: Int,
	val format: PixelFormat,
	val debayer: Boolean,
	val bayerPattern: Int,
	stream: Boolean,
	watch: Boolean,
	val calibration: BufferSpec?,
	bitDepth: Int,
	val cropWindow: CropWindow?,
	val transform: ((ByteBuffer) -> ByteBuffer?)?,
	val maxFps: Int,
	val settings: PreviewSettings?,
	val onFinished: FinishCallback
) {
	var listener: RecordingListener? = null

	/** Where the last finished recording went. */
	var lastSavedPath: String? = null

	var lastSavedName: String? = null

	/** Set when a preview frame is handed to [encodePool]. */
	@Volatile
	var previewBusy: Boolean = false

	var thread: Thread? = null

	/** The rows of the last frame picked out by a strip request, back to back. */
	@Volatile
	var stripBytes: ByteArray? = null

	/** When recording, the frames go here. */
	var session: RecordingSession? = null

	/** How many frames to record before stopping, or 0 for no limit. */
	var maxFrames: Int = 0

	/** When to stop the recording even if frames still come in, or 0. */
	var deadline: Long = 0L

	/** Where frames go while nothing records. */
	@Volatile
	var sink: FrameSink? = null

	val levels = Roi(0).apply {
		// One-byte samples are always treated as 8 bits, whatever bitDepth says.
		val sampleBits = if (bytesPerSample == 2) bitDepth else 8
		bits = sampleBits
		require(sampleBits in 8..16)
		maxValue = (1 shl sampleBits) - 1
		shift = sampleBits - 8
	}

	val encoder = FrameConverter(format, width, height, bayerPattern, stream, watch)
	val running = AtomicBoolean(false)
	val stopped = AtomicBoolean(false)
	val pending = AtomicBoolean(false)

	/** The frame row numbers [stripBytes] holds one strip for, in capture order. */
	@Volatile
	var stripOffsets: IntArray = IntArray(0)

	val replayPending = AtomicBoolean(false)

	@Volatile
	var state: Any = emptyMap<String, Any?>()

	// A single thread keeps preview jobs ordered.
	val encodePool: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
	val frameQueue = ConcurrentLinkedQueue<FrameBuffer>()

	/**
	 * Scans the frame in 2x2 cells, every fourth cell in both directions, and returns each
	 * channel's peak, the share of saturated cells and the histogram of the brightest channel.
	 */
	fun analyze(buffer: ByteBuffer): FrameStats {
		val rowBytes = width * bytesPerSample
		val capacity = buffer.capacity()
		val wide = bytesPerSample == 2
		val maxValue = levels.maxValue
		val full = maxValue.toDouble()
		// For 12 bits, 0.995 * 4095 gives 4074 and 0.9 * 4095 gives 3685; for 8 bits the two are
		// 253 and 229.
		val saturated = (0.995 * full).toInt()
		val hotNeighbour = (full * 0.9).toInt()
		val peaks = IntArray(4)
		val saturatedCounts = LongArray(4)
		val histograms = Array(4) { IntArray(256) }
		var cells = 0L
		var row = 0
		while (row + 1 < height) {
			val rowStarts = intArrayOf(row * rowBytes, (row + 1) * rowBytes)
			var x = 0
			while (x + 1 < width) {
				for (channel in 0 until 4) {
					// Bit 1 of the channel picks the top or bottom row of the cell, and bit 0
					// picks the left or right column.
					val rowStart = rowStarts[channel shr 1]
					val index = (x + (channel and 1)) * bytesPerSample + rowStart
					if (index + bytesPerSample <= capacity) {
						val sample = readSample(buffer, index, wide)
						// A saturated sample between two clearly darker same-colour neighbours is a
						// hot pixel: use their average instead.
						val value = if (sample >= saturated) {
							// In a Bayer mosaic the nearest same-colour sample is two pixels away;
							// both neighbours must lie inside this sample's own row.
							val left = index - bytesPerSample * 2
							val right = bytesPerSample * 2 + index
							val leftSample = if (left >= rowStarts[channel shr 1]) {
								readSample(buffer, left, wide)
							} else {
								-1
							}
							val rightSample = if (right + bytesPerSample <= capacity &&
								right < rowStarts[channel shr 1] + rowBytes
							) {
								readSample(buffer, right, wide)
							} else {
								-1
							}
							if (leftSample >= 0 && leftSample < hotNeighbour &&
								rightSample >= 0 && rightSample < hotNeighbour
							) {
								(leftSample + rightSample) / 2
							} else {
								sample
							}
						} else {
							sample
						}
						val clamped = value.coerceIn(0, maxValue)
						if (clamped > peaks[channel]) {
							peaks[channel] = clamped
						}
						if (clamped >= saturated) {
							saturatedCounts[channel] += 1L
						}
						// The shift maps 0..maxValue onto 0..255: with 12 bits, 4095 ushr 4 is
						// 255.
						histograms[channel][clamped.coerceIn(0, levels.maxValue) ushr levels.shift]++
					}
				}
				// Counted even when some of the cell's samples lie past the buffer's capacity.
				cells += 1L
				x += 4
			}
			row += 4
		}
		// Absolute reads leave the position alone; this still resets it to 0 for whoever reads the
		// buffer next.
		buffer.position(0)
		var brightest = 0
		for (channel in 1 until 4) {
			if (peaks[channel] > peaks[brightest]) {
				brightest = channel
			}
		}
		val peakLevels = DoubleArray(4)
		for (channel in 0 until 4) {
			peakLevels[channel] = peaks[channel] / full
		}
		// Uses the brightest channel's count; a frame narrower or shorter than 2 pixels has no
		// cells and reports 0.
		val saturatedFraction = if (cells == 0L) 0.0 else saturatedCounts[brightest].toDouble() / cells
		return FrameStats(peakLevels, saturatedFraction, histograms[brightest])
	}

	fun run() {
		val scratch: ByteArray? = if (format.isColor()) ByteArray(encoder.outputLength) else null
		// One preview step per whole 768 pixels of the long side: frames up to 1535 keep step 1.
		val scale = max(1, max(width, height) / 768)
		val cropW = width / scale
		val cropH = height / scale
		val pixels = IntArray(cropW * cropH)
		var displayStart = System.nanoTime()
		var statsStart = System.nanoTime()
		var shortCount = 0
		var lastRead = 0L
		var workNs = 0L
		var waitNs = 0L
		var fullCount = 0
		var lastAccepted = 0L
		var shortTotal = 0
		var fullTotal = 0
		var displayFrames = 0
		var emptyRuns = 0
		var lastDisplay = 0L
		var stopReason: String? = null

		try {
		while (running.get()) {
			// Before each read, every buffer waiting in the queue goes back to the reader.
			while (true) {
				val queued = frameQueue.poll() ?: break
				frameReader.release(queued)
			}

			val beforeRead = System.nanoTime()
			// workNs is the time between reads and waitNs the time spent inside nextFrame; the
			// first read has no earlier read to measure from.
			if (lastRead != 0L) {
				workNs += beforeRead - lastRead
			}
			val frame = frameReader.nextFrame()
			lastRead = System.nanoTime()
			waitNs += lastRead - beforeRead

			// A null frame counts as length 0, so it is a short frame.
			val n = frame?.length ?: 0
			val expected = frameReader.frameSize
			if (n == expected) {
				fullCount++
			} else {
				shortCount++
			}

			val elapsed = lastRead - statsStart
			if (elapsed >= 5_000_000_000L) {
				val seconds = elapsed / 1E9
				val frames = fullCount.toDouble()
				val fps = frames / seconds
				// Both averages divide by full frames only, although the timings also cover short
				// frames.
				val waitMs = if (fullCount > 0) waitNs / 1E6 / frames else 0.0
				val workMs = if (fullCount > 0) workNs / 1E6 / frames else 0.0
				val bytesPerSecond = frames * expected / seconds
				Log.i(
					"NightLensCam",
					String.format(
						"preview: %.1f fps over %.1fs (%d frames, %d short); per frame %.1fms waiting, %.1fms working; bytes/s %.0fM",
						fps,
						seconds,
						fullCount,
						shortCount,
						waitMs,
						workMs,
						bytesPerSecond / 1E6,
					)
				)
				state = mapOf(
					"fps" to fps,
					"waitMs" to waitMs,
					"workMs" to workMs,
					"short" to shortCount,
					"bytesPerSecond" to bytesPerSecond,
					"transfer" to frameReader.transferMode(),
				)
				statsStart = lastRead
				workNs = 0L
				waitNs = 0L
				shortCount = 0
				fullCount = 0
			}

			var stop = false
			// Once the frame is handed to the preview task, that task gives it back.
			var handedOff = false
			try {
				val frameSize = frameReader.frameSize
				// A reader failure always stops. Otherwise an empty read stops at once if the
				// camera is disconnected, or after 3 empty reads in a row. A short read with data
				// stops only when 24 have come before any full frame.
				if (n != frameSize) {
					val failure = frameReader.failureReason
					if (failure != null) {
						stopReason = failure
						stop = true
					} else {
						shortTotal++
						if (shortTotal == 1 || shortTotal % 64 == 0) {
							Log.w("NightLensCam", "preview: short frame $n/$frameSize ($shortTotal so far)")
						}
						if (n == 0) {
							if (frameReader.disconnected) {
								stopReason = "disconnected"
								stop = true
							} else {
								emptyRuns++
								if (emptyRuns >= 3) {
									stopReason = "the camera stopped sending"
									stop = true
								}
							}
						} else if (fullTotal == 0 && shortTotal >= 24) {
							stopReason = "starved"
							stop = true
						} else {
							emptyRuns = 0
						}
					}
				} else {
					var accepted = true
					if (maxFps > 0) {
						val now = System.nanoTime()
						// With maxFps 10, accepted frames must be at least 100ms apart. A dropped
						// frame is still released but is not counted in fullTotal.
						if (now - lastAccepted < 1_000_000_000L / maxFps) {
							accepted = false
						} else {
							lastAccepted = now
						}
					}
					if (accepted) {
						fullTotal++
						displayFrames++
						var data = frame!!.data
						if (dataOffset > 0) {
							// Duplicating keeps the reader's buffer position intact, and the slice
							// makes dataOffset index 0.
							data = data.duplicate().apply { position(dataOffset) }.slice()
						}
						calibration?.process(data)

						// When the transform returns null, the crop is used, then the raw data.
						val buffer = transform?.invoke(data) ?: cropWindow?.crop(data) ?: data

						val recording = session
						if (recording != null) {
							val result = runCatching {
								// The replay is posted at most once per request, on the first
								// recorded frame after it.
								if (replayPending.compareAndSet(true, false)) {
									val target = sink
									if (target != null) {
										target.post(ReplayTask(scratch, this, recording))
										Log.i("NightLensCam", "recording: replayed ${recording.frameCount} buffered frame(s)")
									}
								}
								if (scratch != null) {
									encoder.convert(buffer, scratch)
									recording.writeConverted(System.currentTimeMillis(), scratch)
								} else {
									recording.writeRaw(System.currentTimeMillis(), buffer)
								}
							}

							if (result.isFailure) {
								val error = result.exceptionOrNull()
								Log.w("NightLensCam", "recording stopped: could not write", error)
								val path = recording.target.path as String
								val name = recording.displayName()
								val frames = finishRecording()
								listener?.onRecordingFinished(
									path,
									name,
									frames,
									error?.message ?: error?.javaClass?.simpleName ?: "could not write",
								)
							} else {
								// The recording ends by frame count or by the clock.
								val limit = maxFrames
								val stopRecording = (limit > 0 && recording.frameCount >= limit) ||
									(deadline > 0L && System.nanoTime() >= deadline)
								if (stopRecording) {
									val path = recording.target.path as String
									val name = recording.displayName()
									val frames = finishRecording()
									listener?.onRecordingFinished(path, name, frames, null)
								}
							}
						}

						// Checks the snapshot taken above, so a frame whose recording just
						// finished still does not reach the sink.
						if (recording == null) {
							sink?.push(buffer)
						}

						// Twelve evenly spaced rows of this frame, copied out on request.
						if (pending.compareAndSet(true, false)) {
							val rowBytes = width * bytesPerSample
							// The first and last rows are 0 and height - 1: height 1000 gives 0,
							// 90, 181 and so on up to 999.
							val offsets = IntArray(12) { i -> (height - 1) * i / 11 }
							val strips = ByteArray(12 * rowBytes)
							val copied = runCatching {
								for (i in 0 until 12) {
									buffer.position(offsets[i] * rowBytes)
									buffer.get(strips, i * rowBytes, rowBytes)
								}
								buffer.position(0)
								stripOffsets = offsets
								stripBytes = strips
							}
							// An empty array marks a failed copy. stripOffsets keeps its earlier
							// value.
							if (copied.exceptionOrNull() != null) {
								stripBytes = ByteArray(0)
							}
						}

						// Show at most one frame per 100ms, and only once the last one is done.
						val now = System.nanoTime()
						if ((now - lastDisplay) / 1_000_000 >= 100L && !previewBusy) {
							// This rate counts the accepted frames since the last preview was
							// handed off.
							val fpsNow = displayFrames * 1E9 / (now - displayStart)
							previewBusy = true
							handedOff = true
							encodePool.execute(
								PreviewEncodeTask(
									this,
									buffer,
									pixels,
									cropW,
									cropH,
									scale,
									fpsNow,
									fullTotal,
									frame,
								)
							)
							displayStart = now
							lastDisplay = displayStart
							displayFrames = 0
						}
						emptyRuns = 0
					}
				}
			} catch (e: Throwable) {
				// A frame already handed to the preview task is not released here, so the reader
				// never gets it back twice.
				if (!handedOff) {
					frame?.let { frameReader.release(it) }
				}
				throw e
			}

			if (!handedOff) {
				frame?.let { frameReader.release(it) }
			}
			if (stop) {
				break
			}
		}
		} catch (e: Throwable) {
			if (stopReason == null) {
				stopReason = e.message ?: e.javaClass.simpleName
			}
			throw e
		} finally {
		running.set(false)

		// Waits up to one second for a queued preview task before the last buffers are drained.
		encodePool.shutdown()
		runCatching {
			encodePool.awaitTermination(1L, TimeUnit.SECONDS)
		}

		while (true) {
			val queued = frameQueue.poll() ?: break
			frameReader.release(queued)
		}

		// A recording still open when the loop ends is finished with the stop reason, or a default
		// message.
		session?.let { s ->
			val path = s.target.path as String
			val name = s.displayName()
			val frames = finishRecording()
			listener?.onRecordingFinished(
				path,
				name,
				frames,
				stopReason ?: "the live view ended"
			)
		}

		// Skipped when stopped is set.
		if (!stopped.get()) {
			onFinished.invoke(stopReason)
		}
		}
	}

	fun fillPixels(
		frame: ByteBuffer,
		pixels: IntArray,
		cropW: Int,
		cropH: Int,
		skip: Int,
	) {
		if (debayer && format != PixelFormat.MONO8) {
			var pixelIndex = 0
			for (dy in 0 until cropH) {
				for (dx in 0 until cropW) {
					val bits = levels.bits
					// Sample the 2x2 Bayer cell that holds the source position.
					val firstIdx = (((dy * skip) and 1.inv()) * width + ((dx * skip) and 1.inv())) * bytesPerSample
					val secondIdx = width * bytesPerSample + firstIdx
					val vals = intArrayOf(
						CaptureFactory.readLevel(bytesPerSample, bits, frame, firstIdx),
						CaptureFactory.readLevel(bytesPerSample, bits, frame, firstIdx + bytesPerSample),
						CaptureFactory.readLevel(bytesPerSample, bits, frame, secondIdx),
						CaptureFactory.readLevel(bytesPerSample, bits, frame, secondIdx + bytesPerSample),
					)
					// Position of red in the cell for the Bayer pattern; blue is diagonal to it.
					val rIdx = when (bayerPattern) {
						9 -> 1
						10 -> 2
						11 -> 3
						else -> 0
					}
					// Index pairs 0 with 3 and 1 with 2, the diagonals of the cell.
					val bIdx = 3 - rIdx

					val rc = vals[rIdx]
					var gsum = 0
					for (i in 0 until 4) {
						gsum += vals[i]
					}
					// The sum minus red still holds blue; taking blue away and halving it below
					// leaves the mean of the two greens.
					val rest = gsum - vals[rIdx]
					val bc = vals[bIdx]
					pixels[pixelIndex++] =
						bc or ((rc shl 16) or -0x1000000 or (((rest - bc) / 2) shl 8))
				}
			}
			return
		}
		val bayerWidth = width * bytesPerSample
		val scratchRemaining = frame.capacity()
		var pixelIndex = 0
		var row = 0
		while (row < cropH) {
			// Takes the first sample of each skip-by-skip block; samples past the buffer show as
			// black.
			var baseIdx = row * skip * bayerWidth
			var col = 0
			while (col < cropW) {
				val end = baseIdx + bytesPerSample
				val level = if (end <= scratchRemaining) {
					// The shift lands the top 8 bits of the sample on 0..255.
					val remapShift = levels.shift
					if (baseIdx >= 0 && end <= frame.limit()) {
						val firstByte = frame.get(baseIdx).toInt() and 0xFF
						val raw = firstByte or
							(if (bytesPerSample == 2) (frame.get(baseIdx + 1).toInt() and 0xFF) shl 8 else 0)
						// Values above maxValue would come out over 255 after the shift, so they
						// are clamped.
						val rgbByte = (raw ushr remapShift).let { if (it <= 255) it else 255 }
						rgbByte
					} else {
						0
					}
				} else {
					0
				}
				pixels[pixelIndex++] = (level shl 16) or -0x1000000 or (level shl 8) or level
				baseIdx += skip * bytesPerSample
				col++
			}
			row++
		}
	}

	/**
	 * Detaches the current recording, remembers where it went and returns what finishing it
	 * reports, or 0 when nothing records.
	 */
	fun finishRecording(): Int {
		val s = session ?: return 0
		// The session is cleared before finish runs.
		session = null
		lastSavedPath = s.target.path as String
		lastSavedName = s.displayName()
		return s.finish()
	}

	companion object {
		/** Reads one sample at [index]; two bytes little-endian when [wide], else one. */
		@JvmStatic
		fun readSample(buffer: ByteBuffer, index: Int, wide: Boolean): Int {
			if (wide) {
				val low = buffer.get(index).toInt() and 0xff
				return ((buffer.get(index + 1).toInt() and 0xff) shl 8) or low
			}
			return buffer.get(index).toInt() and 0xff
		}
	}
}
