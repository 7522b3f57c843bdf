/*
 * Carries out one request from a Flutter method channel: a numeric operation code picks a camera
 * or storage action, the arguments come from the MethodCall, and the result goes back as a map,
 * null or a thrown exception. State that must outlive a single request (the open ASI camera id,
 * the live-view session, the download writer) is kept on the shared AstroCameraBridge. The ASI
 * capture operations follow a fixed order: open the camera if a different id is requested, set the
 * ROI, set the controls, read the ROI back, then capture into a buffer sized from that read-back.
 * SER recording moves two direct buffers between the capture loop and a single writer thread
 * through a blocking queue. Storage operations obtain a handle from RecordingStorage or the
 * bridge, then either commit it or abort it.
 */
package com.solriza.planitearth

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import readout.WideReadoutDetector

/**
 * One request object: operation selects the branch of invoke, call supplies the arguments, and
 * bridge holds shared state. Implementing () -> Any? lets the caller run it as a plain function
 * and take whatever invoke returns as the result.
 */
class AstroCameraCall(
    @JvmField val bridge: AstroCameraBridge,
    @JvmField val call: MethodCall,
    @JvmField val operation: Int
) : () -> Any? {

    /**
     * Builds the same object as the primary constructor, with the first two arguments in the
     * opposite order.
     */
    constructor(call: MethodCall, bridge: AstroCameraBridge, operation: Int) : this(bridge, call, operation)

    /**
     * Each branch either returns a map, returns null (the default branch), or throws
     * IllegalStateException or IllegalArgumentException when state or arguments are missing.
     * Nothing is caught at this level, so a failure reaches the caller as the thrown exception.
     * Codes 6, 7, 9, 10 and 11 go to the private methods below, and every code outside 0..11,
     * including negative ones, falls to the default branch.
     */
    override fun invoke(): Any? {
        when (operation) {
            // Arm or disarm the replay buffer of the running live view.
            0 -> {
                val s = bridge.previewSession
                    ?: throw IllegalStateException("the live view is not running")
                // A missing "bytes" argument counts as 0, which turns the replay buffer off.
                val memoryBytes = call.argument<Number>("bytes")?.toLong() ?: 0L
                // Computed as a Long so that width × height × bytesPerPixel cannot overflow before
                // the Int.MAX_VALUE check below. For example, 1920×1080×2 gives 4,147,200 bytes
                // per frame.
                val frameBytes = s.width.toLong() * s.height * s.bytesPerPixel
                if (memoryBytes <= 0L || frameBytes <= 0L) {
                    // Off: drop the ring and release its buffers.
                    val old = s.sink
                    // The field is cleared before draining, so the session no longer reaches the
                    // ring while it is being emptied.
                    s.sink = null
                    old?.drainAll()
                    return mapOf("slots" to 0)
                }
                // Frames that fit in the requested memory. For example, 512 MiB (536,870,912)
                // divided by 4,147,200 gives 129 frames.
                var count = (memoryBytes / frameBytes).toInt()

                if (count > MAX_REPLAY_FRAMES) count = MAX_REPLAY_FRAMES
                // Either not even one frame fits, or a single frame is too large for a ByteBuffer,
                // whose capacity is an Int.
                if (count < 1 || frameBytes > Int.MAX_VALUE) {
                    // Not even one frame fits.
                    val old = s.sink
                    s.sink = null
                    old?.drainAll()
                    return mapOf("slots" to 0)
                }
                // The current ring is dropped; its buffers of the right size are reused.
                val current = s.sink
                s.sink = null
                // Only ByteBuffers from the old ring are kept as candidates for reuse; anything
                // else drainAll returns is dropped.
                val old = current?.drainAll()?.filterIsInstance<ByteBuffer>() ?: emptyList()
                // Keep max(64 MiB, a fifth of the heap) free; the ring is trimmed to what fits.
                val roomBytes = run {
                    val rt = Runtime.getRuntime()
                    val inUse = rt.totalMemory() - rt.freeMemory()
                    val reserve = maxOf(64L * 1024 * 1024, rt.maxMemory() / 5)
                    (rt.maxMemory() - inUse - reserve).coerceAtLeast(0L)
                }
                // Old buffers of exactly the right capacity, plus how many new frames fit in the
                // headroom. For example, 309.6 MiB / 4,147,200 gives 78 new frames, added to the
                // reusable ones.
                var wanted = old.count { it.capacity() == frameBytes.toInt() } +
                    (roomBytes / frameBytes).toInt()
                // At least one frame is attempted even when there is no headroom. If that
                // allocation fails, the ring stays null.
                wanted = wanted.coerceAtLeast(1)
                // The result is min(count, wanted), so the ring never exceeds either the request
                // or what is estimated to fit.
                if (count <= wanted) {
                    wanted = count
                }
                val size = frameBytes.toInt()
                val frames = ArrayList<ByteBuffer>(wanted)
                // Old buffers with a different capacity are skipped and simply released. Calling
                // clear through Buffer resets position and limit and binds to the Buffer method
                // signature, which older runtimes also have.
                for (buf in old) {
                    if (frames.size >= wanted) break
                    if (buf.capacity() == size) {
                        (buf as Buffer).clear()
                        frames.add(buf)
                    }
                }
                // Allocate the rest; stop at the first OutOfMemoryError.
                while (frames.size < wanted) {
                    try {
                        frames.add(ByteBuffer.allocateDirect(size))
                    } catch (e: OutOfMemoryError) {
                        break
                    }
                }
                // When no frame could be obtained, s.sink stays null, because it was already
                // cleared above.
                val ring = if (frames.isNotEmpty()) {
                    ByteBufferRing(frames.toTypedArray(), size)
                } else {
                    null
                }
                if (ring != null) {
                    s.sink = ring
                    Log.i(TAG, "replay buffer: ${ring.buffers.size} of $count requested frame(s), " +
                        "$frameBytes bytes each")
                }
                // Reports the number of frames the ring actually holds, not the count that was
                // asked for.
                return mapOf("slots" to (ring?.buffers?.size ?: 0))
            }
            // Capture one frame from the ASI camera and hand it back as a PNG.
            1 -> {
                // Fails before any argument is read or the camera is touched.
                if (!AstroCameraBridge.nativeLoaded) throw IllegalStateException("the ASI SDK is not installed")
                // Defaults: id 0, bin 1, exposure 10,000 µs, gain 100, timeout 5,000 ms. A missing
                // width or height goes to setRoi as 0.
                val a = call.argument<Number>("id")?.toInt() ?: 0
                val w = call.argument<Number>("width")?.toInt() ?: 0
                val h = call.argument<Number>("height")?.toInt() ?: 0
                val b = call.argument<Number>("bin")?.toInt() ?: 1
                @Suppress("UNUSED_VARIABLE") val ch = call.argument<Number>("bits")?.toInt()
                val e = call.argument<Number>("exposureUs")?.toLong() ?: 10000L
                val g = call.argument<Number>("gain")?.toLong() ?: 100L
                val timeout = call.argument<Number>("timeoutMs")?.toInt() ?: 5000

                // The camera is reopened only when no camera is open or a different id is
                // requested. The same id reuses the open camera along with its current settings.
                val opened = bridge.cameraId
                if (opened == null || opened != a) {
                    bridge.closeCamera()
                    val rc = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.openCamera(a) else 1000
                    // A nonzero return code is an error; errorText turns it into the message.
                    if (rc != 0) throw IllegalStateException("open failed: " + AstroCameraBridge.errorText(rc))
                    bridge.cameraId = a
                }
                // The ROI must be accepted before the controls are set and the ROI is read back.
                var rc = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.setRoi(a, w, h, b) else 1000
                if (rc != 0) throw IllegalStateException("ROI ${w}x${h} rejected: ${AstroCameraBridge.errorText(rc)}")

                // Control 1 is exposure and control 0 is gain, matching the values logged just
                // below.
                AstroCameraBridge.setControl(a, 1, e)
                AstroCameraBridge.setControl(a, 0, g)
                // Log the values the camera actually holds: bandwidth, exposure and gain.
                val bw = AstroCameraBridge.getControl(a, 6); val et = AstroCameraBridge.getControl(a, 1); val gn = AstroCameraBridge.getControl(a, 0)
                Log.i(TAG, "bandwidth $bw, exposure $et" + "us, gain $gn")
                // Read back the ROI the camera actually took.
                val rb = (if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.readRoi(a) else null) ?: throw IllegalStateException("could not read the ROI back")
                // The buffer is sized from the ROI the camera reports, at one byte per pixel, not
                // from the requested width and height. For example, 1936×1096 gives 2,121,856
                // bytes.
                val outW = rb[0]; val outH = rb[1]
                val buf = ByteArray(outW * outH)
                // Try a single exposure first; if it fails, fall back to the video stream.
                val t0 = System.currentTimeMillis()
                rc = AstroCameraBridge.snap(a, timeout, buf)
                var path = "snap"
                // Fallback path: start video, read one frame, and stop video in a finally block so
                // the stream stops even if the read throws. If video cannot start, the message
                // carries both return codes.
                if (rc != 0) {
                    Log.w(TAG, "single exposure failed: " + AstroCameraBridge.errorText(rc) + "; trying the video stream")
                    val started = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.startVideo(a) else 1000
                    if (started != 0) {
                        throw IllegalStateException("snap: " + AstroCameraBridge.errorText(rc) + "; video start: " + AstroCameraBridge.errorText(started))
                    }
                    try {
                        rc = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.readVideoFrame(a, timeout, buf) else 1000
                    } finally {
                        if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.stopVideo(a)
                    }
                    path = "video"
                }
                // rc holds the code of whichever path ran last.
                if (rc != 0) throw IllegalStateException("no frame ($path): " + AstroCameraBridge.errorText(rc))
                // The elapsed time covers the snap and, when it happened, the video fallback.
                val elapsed = System.currentTimeMillis() - t0
                Log.i(TAG, "frame arrived via $path")
                Log.i(TAG, "frame ${outW}x$outH in ${elapsed}ms")
                // Hand back a PNG, not the raw frame.
                return mapOf(
                    "width" to outW,
                    "height" to outH,
                    "elapsedMs" to elapsed,
                    "png" to AstroCameraBridge.encodePng(outW, outH, buf)
                )
            }
            2 -> {
                // Write one sidecar file into a folder: through the recording tree when one is set,
                // else through MediaStore by relative path, else straight to the file system.
                val folder = call.argument<String>("folder")
                    ?: throw IllegalArgumentException("folder")
                val name = call.argument<String>("name")
                    ?: throw IllegalArgumentException("name")
                val mime = call.argument<String>("mime") ?: "application/octet-stream"
                val bytes = call.argument<ByteArray>("bytes")
                    ?: throw IllegalArgumentException("bytes")
                val context = bridge.activity
                // The tree path is taken only when a tree is set and resolveFolder returns a
                // folder. Otherwise the MediaStore or file-system path is used.
                val tree = RecordingStorage.treeUri(context)
                var subfolder: String? = null
                if (tree != null) {
                    subfolder = RecordingStorage.resolveFolder(context, folder)
                }
                val label: String
                if (tree != null && subfolder != null) {
                    val handle = RecordingStorage.createDocument(
                        context, tree, name, subfolder.ifEmpty { null }, mime
                    )
                    handle.stream.use { stream -> stream.write(bytes) }
                    // The stream is already closed by use when commit runs.
                    handle.commit(false)
                    label = handle.path
                } else {
                    // A relative folder on Android 10 or later goes through MediaStore. An
                    // absolute folder, or an older release, writes the file directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !folder.startsWith("/")) {
                        // "external_primary" names the primary external storage volume.
                        val uri = MediaStore.Files.getContentUri("external_primary")
                        val resolver = context.contentResolver
                        // MediaStore stores relative_path values with a trailing slash, so one is
                        // added for the delete query to match. For example, "Documents/PlanIt"
                        // becomes "Documents/PlanIt/".
                        val relative =
                            if (folder.endsWith("/")) folder else "$folder/"
                        // Replace an earlier file of the same name.
                        resolver.delete(
                            uri,
                            "relative_path = ? AND _display_name = ?",
                            arrayOf(relative, name)
                        )
                        val cv = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                            put(MediaStore.MediaColumns.MIME_TYPE, mime)
                            put(MediaStore.MediaColumns.RELATIVE_PATH, relative)
                        }
                        // A null row means MediaStore refused the insert, and the write stops
                        // there.
                        val row = resolver.insert(uri, cv) ?: throw IllegalStateException(
                            "$folder would not take $name"
                        )
                        resolver.openOutputStream(row, "w")!!
                            .use { stream -> stream.write(bytes) }
                        label = "$folder/$name"
                    } else {
                        // FileOutputStream replaces any existing file of the same name. mkdirs
                        // creates missing parent folders first.
                        val file = File(folder, name)
                        file.parentFile?.mkdirs()
                        FileOutputStream(file).use { stream -> stream.write(bytes) }
                        label = file.absolutePath
                    }
                }
                // The label is the document path, "folder/name", or the absolute file path,
                // depending on which branch wrote the file.
                Log.i(TAG, "sidecar $label (${bytes.size} bytes)")
                return mapOf("path" to label)
            }
            3 -> {
                // Show the folder that holds a file in the system file viewer. Answers whether the
                // viewer was shown.
                val uriString = call.argument<String>("uri")
                    ?: throw IllegalStateException("no file to show")
                val context = bridge.activity
                val relativePath = call.argument<String>("path")
                // The tree URI is read straight from the "astro_recording_store" preferences under
                // "recording_tree_uri".
                val prefs = context.getSharedPreferences("astro_recording_store", Context.MODE_PRIVATE)
                val treeUri = prefs.getString("recording_tree_uri", null)?.let(Uri::parse)
                // getTreeDocumentId throws for a URI that is not a tree document, so runCatching
                // turns that case into null.
                val treeId = treeUri?.let {
                    runCatching { DocumentsContract.getTreeDocumentId(it) }.getOrNull()
                }
                val mine = runCatching {
                    DocumentsContract.getTreeDocumentId(Uri.parse(uriString))
                }.getOrNull()
                // The file counts as inside the recording tree when its tree document id equals
                // the stored tree's id.
                val revealed = if (treeUri != null && treeId != null && mine == treeId) {
                    // The file lies in the recording tree: open the tree's root, titled with the
                    // folder's name where it is known.
                    val treeDoc = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeId)!!
                    val name = RecordingStorage.treeName(context) ?: treeId
                    RecordingStorage.reveal(context, treeDoc, name)
                } else if (relativePath != null && !relativePath.startsWith('/')) {
                    // A path relative to primary storage maps to a "primary:" document id.
                    val relative = relativePath.trim('/').takeIf { it.isNotEmpty() }
                    if (relative != null) {
                        val doc = DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", "primary:$relative"
                        )!!
                        RecordingStorage.reveal(context, doc, relative)
                    } else {
                        false
                    }
                } else {
                    false
                }
                return mapOf("revealed" to revealed)
            }
            // Reads part of a stored file. offset defaults to 0 and length to 0, and readRange's
            // own result is returned unchanged.
            4 -> {
                val context = bridge.activity
                val uri = call.argument<String>("uri")
                    ?: throw IllegalStateException("no file to read")
                return RecordingStorage.readRange(
                    context,
                    uri,
                    call.argument<Number>("offset")?.toLong() ?: 0L,
                    call.argument<Number>("length")?.toInt() ?: 0
                )
            }
            // Record a SER from back-to-back single exposures of the ASI camera.
            5 -> {
                // Defaults: 500 frames, exposure 10,000 µs, gain 100, and a longer 15,000 ms
                // timeout per exposure.
                if (!AstroCameraBridge.nativeLoaded) throw IllegalStateException("the ASI SDK is not installed")
                val a = call.argument<Number>("id")?.toInt() ?: 0
                val requested = call.argument<Number>("frames")?.toInt() ?: 500
                val e = call.argument<Number>("exposureUs")?.toLong() ?: 10000L
                val g = call.argument<Number>("gain")?.toLong() ?: 100L
                val timeout = call.argument<Number>("timeoutMs")?.toInt() ?: 15000

                val opened = bridge.cameraId
                if (opened == null || opened != a) {
                    bridge.closeCamera()
                    val rc = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.openCamera(a) else 1000
                    if (rc != 0) {
                        throw IllegalStateException("open failed: ${AstroCameraBridge.errorText(rc)}")
                    }
                    bridge.cameraId = a
                }
                val w = call.argument<Number>("width")?.toInt() ?: 0
                val h = call.argument<Number>("height")?.toInt() ?: 0
                val b = call.argument<Number>("bin")?.toInt() ?: 1
                val rc = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.setRoi(a, w, h, b) else 1000
                if (rc != 0) {
                    throw IllegalStateException("ROI rejected: ${AstroCameraBridge.errorText(rc)}")
                }
                AstroCameraBridge.setControl(a, 1, e)
                AstroCameraBridge.setControl(a, 0, g)
                // highSpeed defaults to true. Control 14 is written as 1 or 0 and then read back
                // with control 6 for the log.
                val highSpeed = call.argument<Boolean>("highSpeed") ?: true
                AstroCameraBridge.setControl(a, 14, if (highSpeed) 1L else 0L)
                val hs = AstroCameraBridge.getControl(a, 14); val bw = AstroCameraBridge.getControl(a, 6)
                Log.i(TAG, "high-speed mode $hs, bandwidth $bw")

                val rb = (if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.readRoi(a) else null)
                    ?: throw IllegalStateException("could not read the ROI back")
                // The read-back ROI needs at least four entries, and entry 3 must be 0. The SER
                // header below is written with 8 bits per plane.
                if (rb.size < 4 || rb[3] != 0) {
                    // Only RAW8 frames are recorded.
                    throw IllegalStateException("recording requires RAW8 readback")
                }
                val outW = rb[0]
                val outH = rb[1]

                // Two buffers: one being exposed while the other is written.
                val free = ArrayBlockingQueue<ByteBuffer>(2)
                free.put(ByteBuffer.allocateDirect(outW * outH))
                free.put(ByteBuffer.allocateDirect(outW * outH))
                // A single-thread executor writes frames in the order they were submitted, which
                // keeps the SER frames in sequence.
                val writerPool = Executors.newSingleThreadExecutor()
                // Only the first writer exception is kept; later ones are dropped by
                // compareAndSet.
                val writerFailure = AtomicReference<Exception?>(null)

                // Exposure and readout times of the last exposure, filled in by snapInto.
                val times = LongArray(2)
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                // The name combines a local timestamp with the read-back frame size. A null
                // subfolder is passed.
                val handle = bridge.openOutput(
                    "PlanIt-$stamp-${outW}x${outH}.ser",
                    null
                )

                // The first exposure may fail; it is retried once.
                val startup = ArrayList<String>()
                // The warm-up frame is never written; its buffer goes back to the queue and is
                // overwritten later. A warm-up that fails twice is only logged, and the run
                // continues.
                val warmBuffer = free.take()
                var warmRc = AstroCameraBridge.snapDirect(a, warmBuffer, timeout, e, times)
                if (warmRc != 0) {
                    Log.w(
                        TAG,
                        "warm-up exposure ${AstroCameraBridge.errorText(warmRc)}; retrying once"
                    )
                    warmRc = AstroCameraBridge.snapDirect(a, warmBuffer, timeout, e, times)
                }
                free.put(warmBuffer)
                if (warmRc == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        startup.add("streaming needs Android 8")
                    } else {
                        startup.add("no open connection — the camera has to be open first")
                    }
                } else {
                    startup.add("warm-up exposure failed: ${AstroCameraBridge.errorText(warmRc)}")
                }
                for (line in startup) Log.i(TAG, line)
                val timestamps = ArrayList<Long>(requested)
                val t0 = System.currentTimeMillis()
                var written = 0
                var retries = 0
                var lastRc = 0
                var exposeNs = 0L
                var readNs = 0L
                var snapNs = 0L
                var writeNs = 0L
                try {
                (handle.stream as FileOutputStream).use { stream ->
                    val channel = stream.channel
                    // The camera name and Bayer id come from the profile of the first camera
                    // found. With no profile, colorId is 0 and a generic name is used.
                    val vendorId = bridge.findCameras().firstOrNull()?.vendorId ?: 0
                    val productId = bridge.findCameras().firstOrNull()?.productId ?: 0
                    val entry = CameraProfiles.findProfile(vendorId, productId)
                    val colorId = entry?.bayerId ?: 0
                    val cameraName = entry?.name ?: "Astronomy camera"
                    // The header declares the requested frame count. It is patched below if the
                    // run ends early.
                    channel.write(ByteBuffer.wrap(AsiSdk.serHeader(outW, cameraName, outH, requested, colorId, 8)))
                    var lastReport = 0L
                    while (written < requested) {
                        val t = System.currentTimeMillis()
                        // Blocks until the writer has returned a buffer.
                        val frame = free.take()
                        val snapStart = System.nanoTime()
                        var frc = AstroCameraBridge.snapDirect(a, frame, timeout, e, times)
                        snapNs += System.nanoTime() - snapStart
                        exposeNs += times[0] * 1000
                        readNs += times[1] * 1000
                        // A failed frame is retried once. A second failure returns the buffer,
                        // records lastRc and ends the loop. Frames already captured are still
                        // completed into the file.
                        if (frc != 0) {
                            // A single bad frame is retried once before the run ends.
                            Log.w(TAG, "frame ${written + 1} failed after ${System.currentTimeMillis() - t}ms: ${AstroCameraBridge.errorText(frc)} -- retrying once")
                            retries++
                            val r = System.currentTimeMillis()
                            frc = AstroCameraBridge.snapDirect(a, frame, timeout, e, times)
                            if (frc != 0) {
                                Log.w(TAG, "retry failed after ${System.currentTimeMillis() - r}ms: ${AstroCameraBridge.errorText(frc)}")
                                free.put(frame)
                                lastRc = frc
                                break
                            }
                            Log.i(TAG, "retry succeeded; continuing")
                        }
                        // writeNs measures only the hand-off to the executor, not the time spent
                        // on disk.
                        val queued = System.nanoTime()
                        // The position is rewound because snapDirect may leave it elsewhere. The
                        // loop repeats because channel.write may write only part of a buffer. The
                        // finally block returns the buffer even on failure, so the capture loop is
                        // not left waiting on take.
                        writerPool.execute {
                            try {
                                (frame as Buffer).position(0)
                                while (frame.hasRemaining()) channel.write(frame)
                            } catch (failure: Exception) {
                                writerFailure.compareAndSet(null, failure)
                            } finally {
                                free.put(frame)
                            }
                        }
                        writeNs += System.nanoTime() - queued
                        // SER timestamps are 100 ns ticks since 0001-01-01.
                        timestamps.add((t + 62135596800000L) * 10000L)
                        written++
                        if (t - lastReport >= 250L || written == requested) {
                            bridge.postProgress(written, requested, t - t0)
                            lastReport = t
                        }
                    }
                    // Let the writer finish before anything else touches the channel.
                    writerPool.shutdown()
                    writerPool.awaitTermination(60L, TimeUnit.SECONDS)
                    writerFailure.get()?.let { throw it }
                    // Eight little-endian bytes per captured frame; for example, 500 frames give
                    // 4,000 bytes.
                    val tail = ByteBuffer.allocate(timestamps.size * 8).order(ByteOrder.LITTLE_ENDIAN)
                    for (value in timestamps) tail.putLong(value)
                    (tail as Buffer).flip()
                    while (tail.hasRemaining()) channel.write(tail)
                    if (written != requested) {
                        // The run ended early: patch the frame count in the SER header.
                        channel.position(38L)
                        val fix = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                        fix.putInt(written)
                        (fix as Buffer).position(0)
                        channel.write(fix)
                    }
                }
                } catch (failure: Exception) {
                    // Any failure, including one from the writer, stops the pool, aborts the
                    // output handle and is rethrown to the caller.
                    writerPool.shutdownNow()
                    handle.abort(bridge.activity)
                    throw failure
                }
                val elapsedMs = System.currentTimeMillis() - t0
                // Keeps the averages from dividing by zero when no frame was captured.
                val divisor = if (written > 0) written else 1
                handle.setRecording(false)
                val full = handle.path
                Log.i(
                    TAG,
                    "recorded $written/$requested to $full in ${elapsedMs}ms, $retries retries"
                )
                Log.i(TAG, "path: single exposure")
                // Per-frame averages in ms. For example, exposeNs = 5,000,000,000 over 500 frames
                // gives 10 ms.
                Log.i(
                    TAG,
                    "per frame: expose ${exposeNs / divisor / 1000000}ms, read ${readNs / divisor / 1000000}ms, " +
                        "snap ${snapNs / divisor / 1000000}ms, write ${writeNs / divisor / 1000000}ms, " +
                        "total ${elapsedMs / divisor}ms"
                )
                // bytes is computed as a Long and counts pixel data only, without the header or
                // trailer. error is null unless a frame failed twice.
                return mapOf(
                    "path" to handle.path,
                    "frames" to written,
                    "requested" to requested,
                    "width" to outW,
                    "height" to outH,
                    "elapsedMs" to elapsedMs,
                    "bytes" to written.toLong() * outW * outH,
                    "retries" to retries,
                    "streaming" to false,
                    "error" to if (lastRc == 0) null else AstroCameraBridge.errorText(lastRc)
                )
            }
            6 -> return grabPreview()
            7 -> return runBenchmark()
            // Apply exposure, gain and offset to the running live view without a restart.
            8 -> {
                // applyLive is invoked with exposure, gain and offset (defaults 10,000 µs, 100 and
                // 30). It returns null on success or a message, which is thrown.
                val s = bridge.applyLive
                    ?: throw IllegalStateException("not applicable live")
                val exp = call.argument<Number>("exposureUs")?.toLong() ?: 10000L
                val gain = call.argument<Number>("gain")?.toInt() ?: 100
                val off = call.argument<Number>("offset")?.toInt() ?: 30
                val applied = s.invoke(exp, gain, off) as String?
                if (applied != null) throw IllegalStateException(applied)
                Log.i(TAG, "applied ${exp}us gain $gain without a restart")
                return mapOf("applied" to true)
            }
            9 -> return startRecording()
            10 -> return saveImage()
            11 -> return startSerDownload()
            // Append one frame to the downloaded SER.
            else -> {
                // Needs an earlier operation 11 to have stored the writer. The timestamp defaults
                // to the current time, and null is returned.
                val w = bridge.downloadWriter
                    ?: throw IllegalStateException("no downloaded SER is open")
                val b = call.argument<ByteArray>("bytes")
                    ?: throw IllegalArgumentException("frame bytes are required")
                val t = call.argument<Number>("timestampMillis")?.toLong()
                    ?: System.currentTimeMillis()
                w.writeFrame(t, b)
                return null
            }
        }
    }

    /**
     * Only one downloaded SER can be open at a time; its writer is stored on the bridge and fed
     * frames by the default branch of invoke. Characters outside letters, digits, '.', '_' and '-'
     * become '_', and leading dots are dropped. For example, "../a b.ser" becomes ".._a_b.ser" and
     * then "_a_b.ser". A name that is blank after this becomes "indigo.ser".
     */
    private fun startSerDownload(): Any? {
        if (bridge.downloadWriter != null) {
            throw IllegalStateException("already writing a downloaded SER")
        }
        val name = call.argument<String>("name") ?: "indigo.ser"
        val handle = bridge.openOutput(
            name.replace(Regex("[^A-Za-z0-9._-]"), "_")
                .trimStart('.').takeUnless { it.isBlank() } ?: "indigo.ser",
            call.argument<String>("subfolder")
        )
        val path = handle.path
        // width, height and bytesPerPixel are required. If any of them is missing, or the writer
        // cannot be built, the handle is aborted so no half-open output remains.
        try {
            val width = call.argument<Number>("width")?.toInt()
                ?: throw IllegalArgumentException("width")
            val height = call.argument<Number>("height")?.toInt()
                ?: throw IllegalArgumentException("height")
            val bytesPerPixel = call.argument<Number>("bytesPerPixel")?.toInt()
                ?: throw IllegalArgumentException("bytesPerPixel")
            val colorId = call.argument<Number>("colorId")?.toInt() ?: 0
            val bitsPerPlane = call.argument<Number>("bitsPerPlane")?.toInt() ?: 8
            val instrument = call.argument<String>("instrument") ?: "INDIGO camera"
            val mirror = call.argument<Number>("mirror")?.toInt() ?: 0
            val writer = RecordingWriter(
                handle,
                width, height, bytesPerPixel, colorId, bitsPerPlane, instrument, mirror
            )
            bridge.downloadWriter = writer
            // uri falls back to the path when the writer has no URI.
            return mapOf("path" to path, "uri" to (writer.getUri() ?: path))
        } catch (e: Exception) {
            handle.abort(bridge.activity)
            throw e
        }
    }

    /**
     * Name characters outside letters, digits, '.', '_' and '-' become '_'; for example, "M
     * 42.png" becomes "M_42.png". A missing or blank name, or empty bytes, is rejected. The
     * subfolder is trimmed, and an empty one becomes null.
     */
    private fun saveImage(): Any? {
        val name = call.argument<String>("name")
            ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
            ?.takeUnless { it.isBlank() }
            ?: throw IllegalArgumentException("image name is required")
        val bytes = call.argument<ByteArray>("bytes")
            ?: throw IllegalArgumentException("image bytes are required")
        if (bytes.isEmpty()) throw IllegalArgumentException("image bytes are empty")
        val subfolder = call.argument<String>("subfolder")?.trim()?.takeIf { it.isNotEmpty() }
        val handle = RecordingStorage.createImage(
            bridge.activity, name, subfolder
        )
        val path = handle.path
        try {
            handle.stream.use { stream ->
                stream.write(bytes)
                // The descriptor is synced so the bytes reach storage before commit(true) runs.
                stream.fd.sync()
            }
            handle.commit(true)
            return mapOf("path" to path, "uri" to (handle.uri?.toString() ?: path))
        } catch (e: Exception) {
            handle.abort()
            throw e
        }
    }

    /**
     * Requires a running live view with a known shape and no recording already in progress. The
     * file is named after the live-view shape.
     */
    private fun startRecording(): Any? {
        val s = bridge.previewSession ?: throw IllegalStateException("the live view is not running")
        val g = bridge.previewState ?: throw IllegalStateException("the live view has no shape")
        if (s.recording != null) throw IllegalStateException("already recording")
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val handle = bridge.openOutput(
            "PlanIt-$stamp-${g.width}x${g.height}.ser",
            call.argument<String>("subfolder")
        )
        // 0 means no frame limit and 0 means no time limit. For example, 30 seconds gives a
        // deadline of now + 30,000,000,000 ns; 0 leaves deadlineNanos at 0.
        val cap = call.argument<Number>("limitFrames")?.toInt() ?: 0
        val cap2 = call.argument<Number>("limitSeconds")?.toInt() ?: 0
        val replay = call.argument<Boolean>("replay") ?: false
        // If the writer cannot be built, the handle is aborted before the exception is rethrown.
        val w = runCatching {
            RecordingWriter(
                handle,
                g.width, g.height, g.bytesPerPixel, g.colorId, g.bitsPerPlane, g.instrument,
                call.argument<Number>("mirror")?.toInt() ?: 0
            )
        }.getOrElse { handle.abort(bridge.activity); throw it }
        s.listener = DispatchFunction(bridge, 0)
        // The live view stops the recording after the frame limit or at the deadline.
        val limitMs = cap2 * 1000L
        s.maxFrames = cap; s.deadlineNanos = if (limitMs > 0L) System.nanoTime() + limitMs * 1000000 else 0L
        // The capture thread writes the replay buffer out first when asked to.
        s.replayPending.set(replay && s.sink != null)
        // The writer is assigned last, so the listener, limits and replay flag are already in
        // place when the session sees the recording.
        s.recording = w
        Log.i(TAG, "recording" + (if (replay) " from the replay buffer (${s.sink?.count ?: 0} held)" else "") +
            if (cap > 0) " for $cap frame(s)" else if (cap2 > 0) " for ${cap2}s" else "")
        return mapOf("path" to handle.path, "recording" to true)
    }

    // Open the attached camera through the path that fits it, time a run of frames and report
    // the rate, with the last frame as a PNG.
    private fun runBenchmark(): Any? {
        val activity = bridge.activity
        // Defaults: 1024×1024, exposure 1,000 µs, gain 100, offset 30, bin 1, 8 bits, 30 frames.
        var width = call.argument<Number>("width")?.toInt() ?: 1024
        var height = call.argument<Number>("height")?.toInt() ?: 1024
        val exposureUs = call.argument<Number>("exposureUs")?.toLong() ?: 1_000L
        val gain = call.argument<Number>("gain")?.toInt() ?: 100
        val offset = call.argument<Number>("offset")?.toInt() ?: 30
        val bin = call.argument<Number>("bin")?.toInt() ?: 1
        val bits = call.argument<Number>("bits")?.toInt() ?: 8
        val frames = call.argument<Number>("frames")?.toInt() ?: 30
        // Releases the camera the bridge holds before another path opens a device.
        bridge.closeCamera()
        val log = ArrayList<String>()
        // The log list is shared with the open paths, which add to it, and it is returned inside
        // the report.
        val report = mutableMapOf<String, Any?>(
            "stage" to "none", "log" to log, "width" to width, "height" to height
        )
        val cameras = bridge.findCameras()
        // A pinned camera that is not attached is reported rather than replaced by another.
        val target = call.argument<Number>("usbDeviceId")?.toInt()
        val device = if (target != null)
            cameras.firstOrNull { it.deviceId == target }
        else
            cameras.firstOrNull { ParameterProgramRegistry.findProgram(it.vendorId, it.productId) != null }
        if (target != null && device == null) {
            report["stage"] = "selected camera is not attached"
            return report
        }
        val profile = device?.let { ParameterProgramRegistry.findProgram(it.vendorId, it.productId) }
        // A non-empty colorOutput in the profile decides this flag. Otherwise it is true when any
        // attached camera has vendor id 0xA0A0.
        val playerOne = profile?.pixels?.optString("colorOutput")?.takeIf { it.isNotEmpty() }?.let { it == "player_one" }
            ?: (cameras.isNotEmpty() && cameras.any { it.vendorId == 0xA0A0 })
        val requestedPixels = width * height
        val qhy = bridge.findCameras().any { QhyCameras.isDrivable(it) || QhyCameras.isCatalogued(it) }
        val toupTek = bridge.findCameras().any { ToupTekCamera.isDrivable(it) }
        val source: FrameStream?
        val close: (MutableList<String>) -> Any?
        val frameBytes: Int
        val layout: ChannelSwapMode?
        val significantBits: Int
        val converter: ((ByteBuffer) -> Any?)?
        val benchStage: String?

        when {
            profile != null -> {
                // The offset argument is used if given, otherwise the profile's initialOffset.
                val offsetValue = call.argument<Number>("offset")?.toInt() ?: profile.capabilities.getInt("initialOffset")
                val result = AsiSdk.startProgram(
                    activity, device!!, profile, width, height, bits, bin, false, false, exposureUs, gain,
                    offsetValue, 100, 0, -1, -1, log, { false }
                )
                benchStage = result.stage
                val opened = result.session
                source = opened?.handler
                close = DetectionCallback(result, 0)
                if (opened != null) {
                    // The size the session actually outputs replaces the requested size.
                    width = opened.listener.outputWidth
                    height = opened.listener.outputHeight
                }
                // Falls back to bits/8 × requested pixels. For example, 16-bit at 1024×1024 gives
                // 2,097,152 bytes.
                frameBytes = source?.packetSize ?: (bits / 8 * requestedPixels)
                converter = opened?.let { it.listener::bin }
                layout = null
                significantBits = 16
            }
            toupTek -> {
                val result = ToupTekCamera.openAndStream(activity, exposureUs, gain, bits, null, log)
                val session = result.session
                val sessionProfile = session?.request as CameraProfile2?
                layout = sessionProfile?.cameraInfo
                significantBits = sessionProfile?.validBits ?: 16
                benchStage = result.stage
                source = session?.callback as FrameStream?
                close = MatchCallback(result, 0)
                width = result.width
                height = result.height
                frameBytes = source?.packetSize ?: (width * height)
                converter = null
            }
            qhy -> {
                val result = QhyCameras.openCapture(activity, exposureUs, gain, offset, bits, log, 100, null)
                val session = result.session
                layout = session?.let { QhyCameras.layoutFor(it.format.productId) }
                benchStage = result.stage
                source = session?.reader
                close = TrailCallback(result, 0)
                width = result.width
                height = result.height
                // The fallback size includes the trailer bytes after the pixel data.
                frameBytes = session?.reader?.packetSize ?: (bits / 8 * (width * height) + QhyCameras.trailerBytes)
                significantBits = 16
                converter = null
            }
            playerOne -> {
                val offsetArgument = call.argument<Number>("offset")?.toInt()
                val result = PlayerOneCamera.startStreaming(
                    activity, exposureUs, gain, bin, bits, width, height, -1, -1, 100, 0, false,
                    log, false, null, offsetArgument, { false }
                )
                benchStage = result.stage
                source = result.session?.reader
                close = ReportCallback(result, 0)
                width = result.width
                height = result.height
                // The frame size here is the pixel data plus 16 bytes.
                frameBytes = bits / 8 * (width * height) + 16
                significantBits = 16
                layout = null
                converter = null
            }
            else -> {
                val result = ZwoCameraCapture.startCapture(
                    activity, width, height, exposureUs, gain, offset, bits, log, 100, null,
                    { false }, -1, -1
                )
                val session = result.session
                benchStage = result.stage
                layout = session?.resolveMode()
                source = session?.deviceConfig
                close = StatusCallback(result, 0)
                if (session != null) {
                    // The session's flagsA and flagsB are taken as the width and height.
                    width = session.flagsA
                    height = session.flagsB
                }
                frameBytes = width * height * (bits / 8)
                converter = null
                significantBits = 16
            }
        }

        report["stage"] = benchStage
        report["width"] = width
        report["height"] = height
        // Without a frame source, only the stage and size are reported.
        if (source == null) {
            return report
        }
        try {
            // One buffer is reused for every read, so after the loop it holds the last frame
            // received.
            var buffer: ByteBuffer = ByteBuffer.allocateDirect(frameBytes)
            var received = 0
            val t0 = System.nanoTime()
            for (i in 0 until frames) {
                // A read that returns anything other than a whole frame stops the count.
                if (source.readInto(buffer) != frameBytes) break
                received++
            }
            val elapsedMs = (System.nanoTime() - t0) / 1000000
            report["frames"] = received
            report["elapsedMs"] = elapsedMs
            // For example, 30 frames in 600 ms gives 50 fps, at 20 ms each.
            if (received > 0 && elapsedMs > 0L) {
                val fps = received * 1000.0 / elapsedMs
                report["fps"] = fps
                log.add("$received frames in ${elapsedMs}ms — ${elapsedMs / received}ms each")
                val pixels = width * height
                val gray = ByteArray(pixels)
                // The readout check runs only for 16-bit frames without a profile and not on the
                // Player One path, over pixels × 2 bytes.
                if (profile == null && bits == 16 && !playerOne) {
                    val detector = WideReadoutDetector(pixels * 2, layout)
                    detector.inspect(buffer)
                    log.add("wide readout: ${detector.layout ?: "undecided"}")
                }
                if (converter != null) {
                    // The converter may return a different buffer, which replaces the one that was
                    // read.
                    buffer = converter.invoke(buffer) as ByteBuffer
                }
                (buffer as Buffer).position(0)
                if (bits == 16) {
                    // Scale 16-bit samples down to 8 bits by their significant depth.
                    require(significantBits in 8..16)
                    // Samples are little-endian. For example, with 12 significant bits the shift
                    // is 4: bytes 0x80, 0x0A give 0x0A80 = 2688, and 2688 >> 4 = 168. Results
                    // above 255 are clamped, and pixels beyond the buffer's limit become 0.
                    val shift = significantBits - 8
                    for (k in 0 until pixels) {
                        val at = k * 2
                        var value: Int
                        if (at >= 0 && at + 2 <= buffer.limit()) {
                            val low = buffer.get(at).toInt() and 0xff
                            value = (((buffer.get(at + 1).toInt() and 0xff) shl 8) or low) ushr shift
                            if (value > 255) value = 255
                        } else {
                            value = 0
                        }
                        gray[k] = value.toByte()
                    }
                } else {
                    // Copies one byte per pixel; get throws BufferUnderflowException if fewer
                    // bytes remain.
                    buffer.get(gray)
                }
                report["png"] = AstroCameraBridge.encodePng(width, height, gray)
            } else {
                log.add("no whole frame arrived")
            }
        } finally {
            // The path-specific close runs even if reading or encoding throws.
            close.invoke(log)
        }
        return report
    }

    // Open the ASI camera with the given ROI, take a warm-up exposure and report the ROI it took.
    private fun grabPreview(): Any? {
        if (!AstroCameraBridge.nativeLoaded) {
            throw IllegalStateException("the ASI SDK is not installed")
        }
        val a = call.argument<Number>("id")?.toInt() ?: 0
        val w = call.argument<Number>("width")?.toInt() ?: 0
        val h = call.argument<Number>("height")?.toInt() ?: 0
        val b = call.argument<Number>("bin")?.toInt() ?: 1
        @Suppress("UNUSED_VARIABLE") val ch = call.argument<Number>("bits")?.toInt()
        // Exposure defaults to 1,000 µs here.
        val e = call.argument<Number>("exposureUs")?.toLong() ?: 1000L
        val g = call.argument<Number>("gain")?.toLong() ?: 100L
        @Suppress("UNUSED_VARIABLE") val frames = call.argument<Number>("frames")?.toInt()

        val opened = bridge.cameraId
        if (opened == null || opened != a) {
            bridge.closeCamera()
            val rc = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.openCamera(a) else 1000
            if (rc != 0) throw IllegalStateException("open failed: " + AstroCameraBridge.errorText(rc))
            bridge.cameraId = a
        }
        val rc = if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.setRoi(a, w, h, b) else 1000
        if (rc != 0) throw IllegalStateException("ROI ${w}x${h} rejected: ${AstroCameraBridge.errorText(rc)}")

        AstroCameraBridge.setControl(a, 1, e)
        AstroCameraBridge.setControl(a, 0, g)
        val rb = (if (AstroCameraBridge.nativeLoaded) AstroCameraBridge.readRoi(a) else null)
            ?: throw IllegalStateException("could not read the ROI back")
        val outW = rb[0]
        val outH = rb[1]
        val buf = ByteArray(outW * outH)
        // The warm-up exposure is retried once with a longer timeout.
        var warmRc = AstroCameraBridge.snap(a, 5_000, buf)
        if (warmRc != 0) {
            Log.w(
                TAG,
                "warm-up exposure ${AstroCameraBridge.errorText(warmRc)}; retrying once"
            )
            warmRc = AstroCameraBridge.snap(a, 15_000, buf)
        }
        if (warmRc != 0) {
            throw IllegalStateException("warm-up exposure failed: ${AstroCameraBridge.errorText(warmRc)}")
        }

        val log = mutableListOf<Any?>()
        val out = mutableMapOf<String, Any?>("stage" to "none", "log" to log)
        log.add("no open connection — the camera has to be open first")
        // The reported width and height are those of the ROI the camera took.
        val result = out.toMutableMap()
        result["width"] = outW
        result["height"] = outH
        // A frame in the report goes back as a PNG.
        (result.remove("frame") as? ByteArray)?.let { result["png"] = AstroCameraBridge.encodePng(outW, outH, it) }
        return result
    }

    private companion object {
        const val TAG = "PlanItASI"
        /**
         * Upper bound on replay-ring frames, however much memory is requested.
         */
        const val MAX_REPLAY_FRAMES = 4096
    }
}
