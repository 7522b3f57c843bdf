package app.bridge

import android.content.Context
import android.graphics.Bitmap
import com.solriza.planitearth.BlobTracker
import com.solriza.planitearth.CancelGate
import com.solriza.planitearth.ChangedRegion
import com.solriza.planitearth.DetectionBox
import com.solriza.planitearth.DetectionReport
import com.solriza.planitearth.DispatchLambda
import com.solriza.planitearth.ExportOutcome
import com.solriza.planitearth.ExposureCalculator
import com.solriza.planitearth.RawFrameHeader
import com.solriza.planitearth.RecordingStorage
import com.solriza.planitearth.RecordingWriter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import storage.RecordingOutput

/** Frames kept before the first and after the last detected frame, so the subject is seen coming and going. */
private const val MARGIN_FRAMES = 10

/** A mono sun's value goes to red whole, to green three quarters and to blue a quarter of it: orange. */
private val SUN_TINT = intArrayOf(4, 3, 1)

/**
 * Exports the part of a SER recording that holds the subject.
 *
 * A pixel holds the subject when its value differs from the background by more than an eighth of
 * the full scale: the frame's mean, or, for a solar target, the disc's mean, counted only inside
 * the disc. A frame's such pixels that touch form its regions; those of at least minimumObjectPixels
 * (4 when not given) are tracked, each linked to the nearest region of the frame before within the
 * tracker's scale. The subject is the longest track, one box a frame. The saved frames run from
 * MARGIN_FRAMES before its first frame to MARGIN_FRAMES after its last. Each saved frame is moved
 * so the disc's centre is the frame's centre (alignOnDisc), mirrored, and, when it is a mono frame
 * and colorizeMonoSun is set, tinted orange as RGB; it then goes to the new SER, to an uncompressed
 * AVI and, for the subject's frames, into the trail composite
 * (each pixel's brightest value, or its darkest on a solar disc, where the subject is a silhouette).
 * A failing AVI or composite is reported in its error field; any other failure fails the export.
 */
fun ExposureCalculator.exportCapture(
    activity: Context, uri: String?, path: String?, name: String?, colorizeMonoSun: Boolean,
    solarTarget: Boolean, exportSer: Boolean, exportAvi: Boolean, createTrailComposite: Boolean,
    subject: String, mirroring: String, minimumObjectPixels: Int?, alignOnDisc: Boolean,
    progress: DispatchLambda, cancel: CancelGate,
): ExportOutcome? {
    val source = uri ?: path ?: throw IllegalArgumentException("a recording uri or path is required")
    val header = readHeader(RecordingStorage.readRange(activity, source, 0L, 178))
    // flip bits as RecordingWriter takes them: 1 = mirror X, 2 = mirror Y
    val flip = when (mirroring) {
        "none" -> 0
        "horizontal" -> 1
        "vertical" -> 2
        "both" -> 3
        else -> throw IllegalArgumentException("unknown mirroring $mirroring")
    }
    val w = header.width
    val h = header.height
    val threshold = ((1 shl header.depth) - 1) / 8
    val minimum = minimumObjectPixels ?: 4
    val frame = { index: Int ->
        val raw = RecordingStorage.readRange(activity, source, header.frameOffset(index), header.frameSize)
        if (raw.size < header.frameSize) throw IllegalStateException("the recording ends inside frame $index")
        raw
    }
    val report = { stage: String, done: Int, total: Int ->
        // About a hundred reports a stage at most: one each time the whole percentage changes.
        if (done * 100 / total != (done - 1) * 100 / total) progress(mapOf("stage" to stage, "done" to done, "total" to total))
    }

    // The tracker's regions: frame, track id and region, in frame order.
    val tracker = BlobTracker(w, h)
    @Suppress("UNCHECKED_CAST") val tracked = tracker.regions as ArrayList<Triple<Int, Int, ChangedRegion>>
    for (index in 0 until header.frames) {
        cancel.awaitClear()
        val lum = luminance(header, frame(index))
        val disc = if (solarTarget) findDisc(lum, w, threshold) else null
        val level = disc?.level ?: lum.average()
        val changed = BooleanArray(lum.size) { p -> (disc == null || disc.holds(p % w, p / w, 0.9)) && abs(lum[p] - level) > threshold }
        val before = tracked.takeLastWhile { it.first == index - 1 }
        // The largest region chooses first; each track takes one region a frame.
        tracker.seen.clear()
        for (region in changedRegions(changed, w).filter { it.size >= minimum }.sortedByDescending { it.size }) {
            val link = before.filter { it.second !in tracker.seen && BlobTracker.distance(it.third, region) <= tracker.scale }
                .minByOrNull { BlobTracker.distance(it.third, region) }
            val id = link?.second ?: tracker.nextId++
            tracker.seen.add(id)
            tracked.add(Triple(index, id, region))
        }
        report("detecting", index + 1, header.frames)
    }
    val track = tracked.groupBy { it.second }.values.maxByOrNull { it.size }.orEmpty()
    val detection = DetectionReport(ArrayList(track.map { (f, _, r) -> DetectionBox(f, r.left, r.top, r.right, r.bottom) }), track.map { it.first })
    if (detection.objects.isEmpty()) throw IllegalStateException("no $subject found in the recording")
    val firstDetected = (detection.objects.first() as DetectionBox).frame
    val lastDetected = (detection.objects.last() as DetectionBox).frame
    val firstSaved = maxOf(0, firstDetected - MARGIN_FRAMES)
    val lastSaved = minOf(header.frames - 1, lastDetected + MARGIN_FRAMES)
    val saved = lastSaved - firstSaved + 1

    // The timestamp trailer follows the frames: 100 ns ticks since 0001-01-01. Without it the
    // frames are stamped now, 25 a second.
    val trailer = ByteBuffer.wrap(RecordingStorage.readRange(activity, source, header.frameOffset(header.frames), header.frames * 8))
        .order(ByteOrder.LITTLE_ENDIAN)
    val now = System.currentTimeMillis()
    val stamp = { index: Int ->
        if (trailer.capacity() >= (index + 1) * 8) trailer.getLong(index * 8) / 10000 - 62135596800000L else now + index * 40L
    }
    val frameUs = if (saved > 1) ((stamp(lastSaved) - stamp(firstSaved)) * 1000 / (saved - 1)).coerceIn(1_000L, 10_000_000L) else 40_000L

    val colorize = colorizeMonoSun && header.colour == 0
    // A colour mosaic (SER 8 to 19) moves by whole 2x2 cells when aligned, and its mirrored
    // pattern goes in the new SER.
    val cell = if (header.colour in 8..19) 1.inv() else -1
    val planes = if (colorize || header.isColour) 3 else 1
    val bytesPerPlane = if (header.depth > 8) 2 else 1
    val base = (name ?: path?.let { File(it).name } ?: "recording").substringBeforeLast('.')
        .replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.').ifEmpty { "recording" } + "-" + subject
    var ser: RecordingWriter? = null
    var avi: RecordingOutput? = null
    var aviError: String? = null
    var compositeError: String? = null
    // Writes to the AVI until one fails; the failure is kept for the reply and the AVI dropped.
    val toAvi = { write: (RecordingOutput) -> Unit ->
        avi?.let { output ->
            runCatching { write(output) }.onFailure { aviError = it.message ?: it.toString(); output.abort(activity); avi = null }
        }
    }
    val trail = if (createTrailComposite) IntArray(w * h * 3) { if (solarTarget) 255 else 0 } else null
    try {
        if (exportSer) {
            val output = RecordingStorage.open(activity, "$base.ser", null)
            ser = runCatching {
                RecordingWriter(output, w, h, planes * bytesPerPlane, if (colorize) 100 else RecordingWriter.mirroredColour(header.colour, w, h, flip), header.depth,
                    String(header.header, 82, 40, Charsets.US_ASCII).trimEnd('\u0000'), 0)
            }.getOrElse { output.abort(activity); throw it }
        }
        if (exportAvi) {
            avi = runCatching { RecordingStorage.open(activity, "$base.avi", null) }
                .onFailure { aviError = it.message ?: it.toString() }.getOrNull()
            toAvi { it.stream.write(aviHeader(w, h, saved, frameUs)) }
        }
        val out = ByteArray(w * h * planes * bytesPerPlane)
        val rgb = ByteArray(((w * 3 + 3) and 3.inv()) * h)
        for (index in firstSaved..lastSaved) {
            cancel.awaitClear()
            val raw = frame(index)
            val disc = if (alignOnDisc) findDisc(luminance(header, raw), w, threshold) else null
            val dx = if (disc != null) (w / 2.0 - disc.x).roundToInt() and cell else 0
            val dy = if (disc != null) (h / 2.0 - disc.y).roundToInt() and cell else 0
            val detected = index in detection.trailFrames
            for (y in 0 until h) for (x in 0 until w) {
                // The output pixel (x, y) comes from the mirrored position, less the disc's shift.
                val sx = (if (flip and 1 != 0) w - 1 - x else x) - dx
                val sy = (if (flip and 2 != 0) h - 1 - y else y) - dy
                val inFrame = sx in 0 until w && sy in 0 until h
                val row = (h - 1 - y) * (rgb.size / h) + x * 3
                for (c in 0 until planes) {
                    var v = if (!inFrame) 0 else if (colorize) sample(header, raw, sy * w + sx) * SUN_TINT[c] / 4
                        else sample(header, raw, (sy * w + sx) * (if (header.isColour) 3 else 1) + c)
                    val o = ((y * w + x) * planes + c) * bytesPerPlane
                    out[o] = v.toByte()
                    if (bytesPerPlane == 2) out[o + 1] = (v shr 8).toByte()
                    v = if (header.depth > 8) (v shr (header.depth - 8)).coerceAtMost(255) else v
                    // AVI rows are BGR and bottom-up; SER colour 101 already holds BGR.
                    val b = if (planes == 1) 0 else if (header.colour == 101 && !colorize) c else 2 - c
                    for (k in (if (planes == 1) 0..2 else b..b)) {
                        rgb[row + k] = v.toByte()
                        if (trail != null && detected) {
                            val t = (y * w + x) * 3 + 2 - k
                            trail[t] = if (solarTarget) minOf(trail[t], v) else maxOf(trail[t], v)
                        }
                    }
                }
            }
            ser?.writeFrame(stamp(index), out)
            toAvi { it.stream.write(chunk("00db", rgb.size)); it.stream.write(rgb) }
            report("saving", index - firstSaved + 1, saved)
        }
        toAvi { it.stream.write(aviIndex(saved, rgb.size)); it.close() }
    } catch (failure: Throwable) {
        // A cancelled or failed export leaves no half-written files behind.
        ser?.let { runCatching { it.finish() }; it.output.abort(activity) }
        avi?.abort(activity)
        throw failure
    }
    ser?.finish()
    var compositePath: String? = null
    var compositeUri: String? = null
    if (trail != null) {
        val handle = runCatching { RecordingStorage.createImage(activity, "$base-trail.png", null) }
            .onFailure { compositeError = it.message ?: it.toString() }.getOrNull()
        if (handle != null) {
            runCatching {
                val argb = IntArray(w * h) { p -> 0xff000000.toInt() or (trail[p * 3] shl 16) or (trail[p * 3 + 1] shl 8) or trail[p * 3 + 2] }
                val bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
                handle.stream.use { stream -> check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "the trail would not encode" } }
                bitmap.recycle()
                handle.commit(true)
                compositePath = handle.path
                compositeUri = handle.uri?.toString() ?: handle.path
            }.onFailure { compositeError = it.message ?: it.toString(); handle.abort() }
        }
    }
    return ExportOutcome(
        firstDetected, lastDetected, firstSaved, lastSaved,
        ser?.output?.path, ser?.let { it.getUri() ?: it.output.path },
        avi?.path, avi?.let { it.uri?.toString() ?: it.path }, aviError,
        compositePath, compositeUri, compositeError,
    )
}

/** The SER header's fields: colour id at 18, byte order at 22, size at 26 and 30, bits per plane at 34, frame count at 38. */
private fun readHeader(bytes: ByteArray): RawFrameHeader {
    if (bytes.size < 178 || String(bytes, 0, 14, Charsets.US_ASCII) != "LUCAM-RECORDER") {
        throw IllegalArgumentException("not a SER recording")
    }
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    return RawFrameHeader(bytes, b.getInt(18), b.getInt(22) != 0, b.getInt(26), b.getInt(30), b.getInt(34), b.getInt(38))
}

/** The value of one sample: one byte, or two in the header's byte order. */
private fun sample(header: RawFrameHeader, raw: ByteArray, index: Int): Int {
    if (header.depth <= 8) return raw[index].toInt() and 0xff
    val first = raw[index * 2].toInt() and 0xff
    val second = raw[index * 2 + 1].toInt() and 0xff
    return if (header.littleEndian) first or (second shl 8) else (first shl 8) or second
}

/** Each pixel's value; a colour pixel's is the mean of its three planes, a mosaic's is its sample. */
private fun luminance(header: RawFrameHeader, raw: ByteArray): IntArray =
    IntArray(header.width * header.height) { p ->
        if (header.isColour) (sample(header, raw, p * 3) + sample(header, raw, p * 3 + 1) + sample(header, raw, p * 3 + 2)) / 3
        else sample(header, raw, p)
    }

/** The changed pixels that touch side by side, each group's size and its bounds (edges included). */
private fun changedRegions(changed: BooleanArray, width: Int): List<ChangedRegion> {
    val seen = BooleanArray(changed.size)
    val regions = ArrayList<ChangedRegion>()
    for (start in changed.indices) {
        if (!changed[start] || seen[start]) continue
        seen[start] = true
        val stack = ArrayDeque(listOf(start))
        var (size, left, top, right, bottom) = listOf(0, start % width, start / width, start % width, start / width)
        while (stack.isNotEmpty()) {
            val p = stack.removeLast()
            size++; left = minOf(left, p % width); right = maxOf(right, p % width); bottom = maxOf(bottom, p / width)
            for (n in listOf(p - width, p + width, if (p % width > 0) p - 1 else -1, if (p % width < width - 1) p + 1 else -1)) {
                if (n in changed.indices && changed[n] && !seen[n]) { seen[n] = true; stack.addLast(n) }
            }
        }
        regions.add(ChangedRegion(size, left, top, right, bottom))
    }
    return regions
}

/** A bright disc: its centre, its radius and its mean value. */
private class Disc(val x: Double, val y: Double, val radius: Double, val level: Double) {
    fun holds(px: Int, py: Int, part: Double): Boolean =
        (px - x) * (px - x) + (py - y) * (py - y) <= radius * part * radius * part
}

/**
 * The disc is the pixels above the midpoint of the frame's darkest and brightest values; its
 * radius is that of a circle of the same area. A frame whose values span no more than the
 * threshold has none.
 */
private fun findDisc(lum: IntArray, width: Int, threshold: Int): Disc? {
    val min = lum.min()
    val max = lum.max()
    if (max - min <= threshold) return null
    val mid = (min + max) / 2
    var sumX = 0.0
    var sumY = 0.0
    var sum = 0.0
    var count = 0
    for (p in lum.indices) {
        if (lum[p] > mid) {
            sumX += p % width; sumY += p / width; sum += lum[p]; count++
        }
    }
    return Disc(sumX / count, sumY / count, sqrt(count / Math.PI), sum / count)
}

/** A RIFF chunk's id and size. */
private fun chunk(id: String, size: Int): ByteArray =
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray(Charsets.US_ASCII)).putInt(size).array()

/**
 * The AVI's headers up to its frame data: one uncompressed 24-bit video stream of [frames]
 * frames, each [frameUs] microseconds long. The sizes are known before the frames are written.
 */
private fun aviHeader(width: Int, height: Int, frames: Int, frameUs: Long): ByteArray {
    val frameBytes = ((width * 3 + 3) and 3.inv()) * height
    val movi = 4 + frames * (8 + frameBytes)
    val b = ByteBuffer.allocate(12 + 8 + 192 + 12).order(ByteOrder.LITTLE_ENDIAN)
    b.put(chunk("RIFF", 4 + 8 + 192 + 8 + movi + 8 + frames * 16)).put("AVI ".toByteArray(Charsets.US_ASCII))
    b.put(chunk("LIST", 192)).put("hdrl".toByteArray(Charsets.US_ASCII))
    // avih: µs a frame, bytes a second, padding, flags (has index), frames, initial frames,
    // streams, buffer size, width, height, four reserved
    b.put(chunk("avih", 56)).putInt(frameUs.toInt()).putInt((frameBytes * 1_000_000L / frameUs).toInt()).putInt(0).putInt(0x10)
        .putInt(frames).putInt(0).putInt(1).putInt(frameBytes).putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0)
    b.put(chunk("LIST", 116)).put("strl".toByteArray(Charsets.US_ASCII))
    // strh: type, handler, flags, priority and language, initial frames, scale and rate
    // (frames a second = rate / scale), start, length, buffer size, quality, sample size, frame
    b.put(chunk("strh", 56)).put("vidsDIB ".toByteArray(Charsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
        .putInt(frameUs.toInt()).putInt(1_000_000).putInt(0).putInt(frames).putInt(frameBytes).putInt(-1).putInt(0)
        .putShort(0).putShort(0).putShort(width.toShort()).putShort(height.toShort())
    // strf: a BITMAPINFOHEADER for bottom-up 24-bit BGR rows
    b.put(chunk("strf", 40)).putInt(40).putInt(width).putInt(height).putShort(1).putShort(24).putInt(0)
        .putInt(frameBytes).putInt(0).putInt(0).putInt(0).putInt(0)
    b.put(chunk("LIST", movi)).put("movi".toByteArray(Charsets.US_ASCII))
    return b.array()
}

/** The AVI's index: every frame a key frame, at its offset from the "movi" tag. */
private fun aviIndex(frames: Int, frameBytes: Int): ByteArray {
    val b = ByteBuffer.allocate(8 + frames * 16).order(ByteOrder.LITTLE_ENDIAN).put(chunk("idx1", frames * 16))
    for (i in 0 until frames) {
        b.put("00db".toByteArray(Charsets.US_ASCII)).putInt(0x10).putInt(4 + i * (8 + frameBytes)).putInt(frameBytes)
    }
    return b.array()
}
