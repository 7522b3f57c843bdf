/*
 * Carries out one camera or storage request from a Flutter method call. The constructor fixes the
 * call, the bridge and an action code, and invoking the object runs one handler and returns its
 * result, or throws to report failure. Handlers read their arguments from the call with defaults
 * and share state only through the bridge: the open camera index, the live recording session with
 * its replay sink, the downloaded-SER writer and the activity used for storage. Capture handlers
 * open a camera only when a different index is asked for, set the ROI, then size buffers from the
 * ROI read back. File handlers create a target, write into its stream, then finish it, or abort it
 * when writing throws.
 */
package app.device2

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import app.dispatch.CallbackDispatcher
import app.dispatch.ChannelWriteTask
import com.mapbox.maps.mapbox_maps.pigeons.A_2
import com.solriza.planitearth.AstroCameraBridge
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import plugin.bridge.FrameListener
import readout.BufferSpec

/**
 * One operation of the astro camera bridge. The action code says which camera
 * operation this is; [invoke] does the work and returns the result.
 */
class AsiCameraTask(
    val bridge: AstroCameraBridge,
    val call: MethodCall,
    val action: Int,
) : () -> Any? {

    /**
     * Takes the call first and only reorders the arguments into the primary constructor, so both
     * argument orders build the same task.
     */
    constructor(call: MethodCall, bridge: AstroCameraBridge, action: Int) : this(bridge, call, action)

    /**
     * Codes 0 to 11 each select a handler, and any other value, negative ones included, appends a
     * frame to the open downloaded SER. Results are maps or null, and failures reach the caller as
     * thrown exceptions.
     */
    override fun invoke(): Any? {
        return when (action) {
            0 -> replaySetup()
            1 -> snapFrame()
            2 -> writeSidecar()
            3 -> revealRecording()
            4 -> readRange()
            5 -> recordSer()
            6 -> probeFrame()
            7 -> benchmark()
            8 -> {
                // Exposure, gain and offset go to the running stream without a restart.
                val applier = bridge.frameHandler ?: throw IllegalStateException(
                    "not applicable live",
                )
                // Missing arguments fall back to 10 000 µs exposure, gain 100 and offset 30. Any
                // Number is accepted and converted, so a double exposure is truncated to whole
                // microseconds.
                val exposureUs = (call.argument<Number>("exposureUs")?.toLong()) ?: 10_000L
                val gain = (call.argument<Number>("gain")?.toInt()) ?: 100
                val offset = (call.argument<Number>("offset")?.toInt()) ?: 30

                // The applier signals success with null. Any non-null result becomes the exception
                // message, so the caller sees why the running stream refused the values.
                applier(exposureUs, gain, offset)?.let { throw IllegalStateException(it) }
                Log.i("PlanItASI", "applied ${exposureUs}us gain $gain without a restart")
                mapOf("applied" to true)
            }
            9 -> {
                startRecording()
            }
            10 -> {
                saveImage()
            }
            11 -> {
                beginDownloadedSer()
            }
            else -> {
                // Append one frame to the downloaded SER that is open.
                val writer = bridge.previewSession ?: throw IllegalStateException("no downloaded SER is open")
                val bytes = (call.argument<ByteArray>("bytes")) ?: throw IllegalArgumentException("frame bytes are required")
                // Without a timestamp, the frame is stamped with the wall-clock milliseconds at
                // the moment it is written.
                val offered = call.argument<Number>("timestampMillis")?.toLong() ?: System.currentTimeMillis()

                writer.writeFrame(offered, bytes)

                null
            }
        }

    }

    /** Sizes the replay buffer from the byte budget the caller gives, within the free heap. */
    private fun replaySetup(): Any {
        // Works only on a running live view, because the slot size comes from its width, height
        // and channel count.
        val recorder = bridge.recordingSession ?: throw IllegalStateException("the live view is not running")
        val bytes = call.argument<Number>("bytes")?.toLong() ?: 0L
        // Computed in Long so a large frame cannot overflow. For example, 1920 x 1080 x 1 channel
        // gives 2 073 600 bytes.
        val frameBytes = (recorder.width.toLong()) * recorder.height * recorder.channels

        // The current sink is kept so that every branch below can drain it, and the resizing
        // branch can reuse its buffers.
        val previous = recorder.sink

        // A zero or missing budget, or an empty frame shape, disables replay and reports 0 slots.
        val slots = if (bytes > 0L && frameBytes > 0L) {
            // Gives the number of slots the budget pays for, capped at 4096. A 1 GiB budget with 2
            // 073 600-byte frames asks for 517 slots.
            val wanted = ((bytes / frameBytes).toInt()).coerceAtMost(4096)
            // Direct buffers take an Int capacity, so a frame larger than Int.MAX_VALUE disables
            // replay, as does a budget too small for one frame.
            if (wanted >= 1 && frameBytes <= Int.MAX_VALUE) {
                // The old sink is detached from the recorder before its buffers are drained and
                // considered for reuse.
                recorder.sink = null
                val recycled = previous?.drain() ?: emptyList()

                // Keep a reserve of the heap free: at least 64 MiB or a fifth of the maximum.
                val runtime = Runtime.getRuntime()
                val used = runtime.totalMemory() - runtime.freeMemory()
                // Example: with a 512 MiB heap limit, the reserve is the larger of 64 MiB and a
                // fifth, so 102.4 MiB. Spare is what remains after the used heap and this reserve,
                // and never goes below zero.
                val reserve = maxOf(67108864L, runtime.maxMemory() / 5)
                val spare = (runtime.maxMemory() - used - reserve).coerceAtLeast(0L)

                // Only drained buffers of exactly the new frame size can be reused. They count
                // toward the total without costing new memory.
                val reusable = recycled.count { it.capacity() == frameBytes.toInt() }
                // The total is the reusable buffers plus the frames the spare heap can hold,
                // clamped to at least 1 and at most wanted. So even with no spare heap, one
                // allocation is still tried.
                val requested = (reusable + (spare / frameBytes).toInt()).coerceAtLeast(1).coerceAtMost(wanted)
                val frameInt = frameBytes.toInt()
                val buffers = ArrayList<ByteBuffer>(requested)

                for (i in recycled) {
                    if (buffers.size >= requested) {
                        break
                    }
                    if (i.capacity() == frameInt) {
                        // clear() resets position and limit, so a reused buffer starts empty.
                        i.clear()
                        buffers.add(i)
                    }
                }

                // Allocate the rest until the count is reached or memory runs out.
                while (buffers.size < requested) {
                    try {
                        // If allocateDirect throws OutOfMemoryError, the loop stops and keeps what
                        // it has, so the sink may hold fewer slots than requested.
                        buffers.add(ByteBuffer.allocateDirect(frameInt))
                    } catch (oom: OutOfMemoryError) {
                        break
                    }
                }

                // If not even one buffer exists, no sink is installed and 0 slots are reported.
                val replay = if (buffers.isEmpty()) null else ReplayBuffer(buffers.toTypedArray(), frameInt)
                if (replay != null) {
                    recorder.sink = replay
                    Log.i(
                        "PlanItASI",
                        "replay buffer: ${replay.slots.size} of $wanted requested frame(s), $frameBytes bytes each",
                    )
                    // The reported count is the number of slots actually held, which may be below
                    // wanted.
                    replay.slots.size
                } else {
                    0
                }
            } else {
                // The previous sink is drained, and its returned buffers are discarded.
                recorder.sink = null
                previous?.drain()
                0
            }
        } else {
            recorder.sink = null
            previous?.drain()
            0
        }
        return mapOf("slots" to slots)
    }

    /** Takes one frame, by a single exposure or else from the video stream, and returns it as PNG. */
    private fun snapFrame(): Any {
        // Fails before any camera is touched when the vendor SDK is absent.
        if (!CaptureFactory.isSdkInstalled()) {
            throw IllegalStateException("the ASI SDK is not installed")
        }

        // Width, height and binning go to setRoi as given; the size actually used is read back
        // further down.
        val index = call.argument<Number>("id")?.toInt() ?: 0
        val width = call.argument<Number>("width")?.toInt() ?: 0
        val height = call.argument<Number>("height")?.toInt() ?: 0
        val binning = call.argument<Number>("bin")?.toInt() ?: 1
        // read but not used here
        call.argument<Number>("bits")?.toInt()
        val exposureUs = call.argument<Number>("exposureUs")?.toLong() ?: 10_000L
        val gain = call.argument<Number>("gain")?.toLong() ?: 100L
        // The timeout applies to each capture attempt, whether single exposure or video.
        val timeoutMs = call.argument<Number>("timeoutMs")?.toInt() ?: 5000

        // Switching to a different index closes the camera the bridge holds first, so the bridge
        // tracks a single open index.
        if (bridge.openCameraIndex != index) {
            bridge.closeCamera()

            // When the native library is not loaded, the code is 1000, and because it is nonzero
            // it leads to the open-failed error.
            val rc = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge.openCamera(index) else 1000

            if (rc != 0) {
                throw IllegalStateException("open failed: " + AstroCameraBridge.errorMessage(rc))
            }

            // The index is recorded only after the open succeeds.
            bridge.openCameraIndex = index
        }

        val roiRc = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge
            .setRoi(index, width, height, binning) else 1000

        if (roiRc != 0) {
            throw IllegalStateException(
                "ROI ${width}x$height rejected: ${AstroCameraBridge.errorMessage(roiRc)}",
            )
        }
        // Control 1 carries the exposure in µs and control 0 the gain, as the log line below reads
        // them back.
        CaptureFactory.setControlValue(index, 1, exposureUs)
        CaptureFactory.setControlValue(index, 0, gain)

        // Control 6 is read back and logged as the bandwidth; these three reads only feed the log.
        val bandwidth = CaptureFactory.getControlValue(index, 6)
        val actualExposure = CaptureFactory.getControlValue(index, 1)
        val actualGain = CaptureFactory.getControlValue(index, 0)
        Log.i("PlanItASI", "bandwidth $bandwidth, exposure ${actualExposure}us, gain $actualGain")

        val after = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge.getRoi(index) else null

        // The buffer is sized from the ROI read back, not from the requested width and height.
        if (after == null) throw IllegalStateException("could not read the ROI back")

        val realWidth = after[0]
        val realHeight = after[1]
        // One byte per pixel, so 1024 x 768 gives a 786 432-byte buffer.
        val buffer = ByteArray(realWidth * realHeight)

        // Timing starts before the first attempt, so elapsedMs includes a failed single exposure
        // and the video fallback.
        val started = System.currentTimeMillis()
        var rc = CaptureFactory.captureFrame(index, timeoutMs, buffer)
        val via: String
        if (rc != 0) {
            Log.w(
                "PlanItASI",
                "single exposure failed: " + AstroCameraBridge.errorMessage(rc) + "; trying the video stream",
            )
            // After a failed single exposure, the video stream is started and one frame is read
            // from it into the same buffer.
            val videoRc = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge.startVideoCapture(index) else 1000
            if (videoRc != 0) {
                // The message reports both the snap error and the video start error.
                throw IllegalStateException(
                    "snap: " + AstroCameraBridge.errorMessage(rc) + "; video start: " +
                        AstroCameraBridge.errorMessage(videoRc),
                )
            }
            try {
                rc = if (CaptureFactory.isNativeLoaded()) {
                    AstroCameraBridge.getVideoData(index, timeoutMs, buffer)
                } else {
                    1000
                }
            } finally {
                // Because this runs in finally, the stream is stopped even when the video read
                // throws.
                if (CaptureFactory.isNativeLoaded()) {
                    AstroCameraBridge.stopVideoCapture(index)
                }
            }
            via = "video"
        } else {
            via = "snap"
        }

        // rc now holds the result of whichever path ran last, and via names that path in the
        // error.
        if (rc != 0) {
            throw IllegalStateException("no frame ($via): " + AstroCameraBridge.errorMessage(rc))
        }

        val elapsedMs = System.currentTimeMillis() - started
        Log.i("PlanItASI", "frame arrived via $via")
        Log.i("PlanItASI", "frame ${realWidth}x$realHeight in ${elapsedMs}ms")

        // The PNG is encoded from the 8-bit buffer at the read-back size. elapsedMs covers only
        // the capture, not the encoding.
        return mapOf(
            "width" to realWidth,
            "height" to realHeight,
            "elapsedMs" to elapsedMs,
            "png" to AstroCameraBridge.toPngBytes(realWidth, realHeight, buffer),
        )
    }

    /** Writes a small file next to a recording: into the chosen tree, through MediaStore, or to a plain path. */
    private fun writeSidecar(): Any {
        // folder and name are required. bytes must be present but may be empty.
        val folder = call.argument<String>("folder") ?: throw IllegalArgumentException("folder")
        val name = call.argument<String>("name") ?: throw IllegalArgumentException("name")
        // Rejects names that are empty, dot entries, or contain either slash, so the name cannot
        // point above or below the chosen folder.
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\')) {
            throw IllegalArgumentException("name")
        }
        val mime = call.argument<String>("mime") ?: "application/octet-stream"
        val bytes = call.argument<ByteArray>("bytes") ?: throw IllegalArgumentException("bytes")

        val activity = bridge.activity
        // A stored recording tree takes priority. treeFolderFor maps the caller's folder into it,
        // and a null mapping falls through to the other routes.
        val treeUri = FileRangeReader.recordingTreeUri(activity)
        val relative = if (treeUri != null) FileRangeReader.treeFolderFor(activity, folder) else null

        val path: String
        if (treeUri != null && relative != null) {
            // An empty relative folder is passed to createInTree as null.
            val target = FileRangeReader.createInTree(activity, treeUri, name, relative.ifEmpty { null }, mime)
            target.stream.use { it.write(bytes) }
            target.finish(false)
            path = target.path
        } else if (Build.VERSION.SDK_INT >= 29 && !folder.startsWith("/")) {
            val contentUri = MediaStore.Files.getContentUri("external_primary")
            val resolver = activity.contentResolver
            // A trailing slash is added when missing, so "Documents/PlanIt" becomes
            // "Documents/PlanIt/" in both the delete filter and the insert.
            val relativePath = if (folder.endsWith("/")) folder else "$folder/"

            // Replace an earlier file of the same name.
            resolver.delete(
                contentUri,
                "relative_path = ? AND _display_name = ?",
                arrayOf(relativePath, name),
            )
            val values = ContentValues()
            values.put("_display_name", name)
            values.put("mime_type", mime)
            values.put("relative_path", relativePath)
            // insert returns null when the collection refuses the entry, and that is reported with
            // the folder and name.
            val inserted = resolver.insert(contentUri, values)
                ?: throw IllegalStateException("$folder would not take $name")
            // The reported path joins the folder and name as given, not the content URI.
            resolver.openOutputStream(inserted, "w")!!.use { it.write(bytes) }
            path = "$folder/$name"
        } else {
            val file = File(folder, name)
            val base = File(folder).canonicalFile
            // Canonical paths resolve links and dot segments. The file must sit directly in the
            // canonical folder, or the name is rejected.
            if (file.canonicalFile.parentFile != base) {
                throw IllegalArgumentException("name")
            }
            // The folder is created only after the check has passed.
            file.parentFile?.mkdirs()
            // FileOutputStream truncates an existing file of the same name.
            FileOutputStream(file).use { it.write(bytes) }
            path = file.absolutePath
        }

        Log.i("PlanItASI", "sidecar $path (${bytes.size} bytes)")
        return mapOf("path" to path)
    }

    /** Opens the folder that holds a recording in the system file browser, where it can be found. */
    private fun revealRecording(): Any {
        // The URI is required even when a path is given, because it decides whether the stored
        // tree covers the file.
        val uriString = call.argument<String>("uri") ?: throw IllegalStateException("no file to show")

        val activity = bridge.activity
        val path = call.argument<String>("path")
        // The tree the user granted is read from the app's private shared preferences (mode 0).
        val stored = activity.getSharedPreferences("astro_recording_store", 0)
            .getString("recording_tree_uri", null)
        val treeUri = stored?.let { Uri.parse(it) }

        val treeId = if (treeUri != null) {
            // getTreeDocumentId throws for URIs that are not tree URIs. runCatching turns that
            // into null, so such a file simply does not match.
            runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
        } else {
            null
        }
        val fileTreeId = runCatching { DocumentsContract.getTreeDocumentId(Uri.parse(uriString)) }.getOrNull()

        // When the file's tree id equals the stored tree's id, the tree root is revealed, labelled
        // with the folder name or else the raw tree id.
        val revealed = if (treeUri != null && treeId != null && fileTreeId == treeId) {
            val folderUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeId)
            val label = FileRangeReader.treeFolderName(activity)
            FileRangeReader.revealFolder(activity, folderUri, label ?: treeId)
        } else if (path != null) {
            // Only paths relative to the primary storage can be turned into a document.
            val relative = path.takeUnless { it.startsWith('/') }
            if (relative != null) {
                // Leading and trailing slashes are dropped: "Pictures/PlanIt/" becomes the
                // document "primary:Pictures/PlanIt" on the external storage provider. An empty
                // path reveals nothing.
                val folder = relative.trim('/').takeIf { it.isNotEmpty() }
                if (folder != null) {
                    val folderUri = DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:$folder",
                    )
                    FileRangeReader.revealFolder(activity, folderUri, folder)
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }

        // On every route that finds no folder this is false; otherwise it is whatever revealFolder
        // returned.
        return mapOf("revealed" to revealed)
    }

    /** Reads part of a file the caller names by URI. */
    private fun readRange(): Any? {
        val activity = bridge.activity
        val uri = call.argument<String>("uri") ?: throw IllegalStateException("no file to read")
        // A missing offset or length becomes 0. The values and the URI string go to
        // FileRangeReader unchanged, and its result is returned as is.
        val offset = (call.argument<Number>("offset") ?: 0).toLong()
        val length = (call.argument<Number>("length") ?: 0).toInt()
        return FileRangeReader.readRange(activity, uri, offset, length)
    }

    /** Records a SER from repeated single exposures, writing on a background thread as frames arrive. */
    private fun recordSer(): Any {
        if (!CaptureFactory.isSdkInstalled()) {
            throw IllegalStateException("the ASI SDK is not installed")
        }

        val index = call.argument<Number>("id")?.toInt() ?: 0
        // The defaults are 500 frames, 10 000 µs exposure, gain 100 and a 15 s timeout per
        // capture, three times the snap's 5 s.
        val frames = call.argument<Number>("frames")?.toInt() ?: 500
        val exposureUs = call.argument<Number>("exposureUs")?.toLong() ?: 10_000L
        val gain = call.argument<Number>("gain")?.toLong() ?: 100L
        val timeoutMs = call.argument<Number>("timeoutMs")?.toInt() ?: 15000

        if (bridge.openCameraIndex != index) {
            bridge.closeCamera()

            val rc = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge.openCamera(index) else 1000

            if (rc != 0) {
                throw IllegalStateException("open failed: " + AstroCameraBridge.errorMessage(rc))
            }

            bridge.openCameraIndex = index
        }

        val width = call.argument<Number>("width")?.toInt() ?: 0
        val height = call.argument<Number>("height")?.toInt() ?: 0
        val binning = call.argument<Number>("bin")?.toInt() ?: 1

        val roiRc = if (CaptureFactory.isNativeLoaded()) {
            AstroCameraBridge.setRoi(index, width, height, binning)
        } else {
            1000
        }
        if (roiRc != 0) {
            throw IllegalStateException("ROI rejected: " + AstroCameraBridge.errorMessage(roiRc))
        }

        CaptureFactory.setControlValue(index, 1, exposureUs)
        CaptureFactory.setControlValue(index, 0, gain)
        // Control 14 is switched on unless highSpeed is false, then read back so the log shows
        // what the camera kept.
        val highSpeed = call.argument<Boolean>("highSpeed") ?: true
        CaptureFactory.setControlValue(index, 14, if (highSpeed) 1L else 0L)
        val highSpeedMode = CaptureFactory.getControlValue(index, 14)
        val bandwidth = CaptureFactory.getControlValue(index, 6)
        Log.i("PlanItASI", "high-speed mode $highSpeedMode, bandwidth $bandwidth")

        val roi = (if (CaptureFactory.isNativeLoaded()) AstroCameraBridge.getRoi(index) else null)
            ?: throw IllegalStateException("could not read the ROI back")
        // Recording goes on only when roi[3] is 0, so frames are one byte per pixel and frameBytes
        // below is simply width times height.
        if (roi.size < 4 || roi[3] != 0) {
            throw IllegalStateException("recording requires RAW8 readback")
        }

        val realWidth = roi[0]
        val realHeight = roi[1]

        // Two frame buffers pass between the capture loop and the writer thread.
        val pool = ArrayBlockingQueue<ByteBuffer>(2)
        val frameBytes = realWidth * realHeight
        // Both buffers start in the pool. take() then blocks the capture loop while both are out,
        // which bounds how far capture runs ahead of writing.
        pool.put(ByteBuffer.allocateDirect(frameBytes))
        pool.put(ByteBuffer.allocateDirect(frameBytes))
        // A single writer thread runs the write tasks one after another, in the order the loop
        // submits them.
        val writer = Executors.newSingleThreadExecutor()
        // Shared with every write task and checked once the writer has drained.
        val writeError = AtomicReference<Exception>(null)
        // Each capture fills two values: index 0 is added to the expose sum and index 1 to the
        // read sum.
        val timings = LongArray(2)

        val started = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // The name carries the start time formatted as yyyyMMdd-HHmmss and the read-back size.
        val target = bridge.createRecordingFile("PlanIt-$started-${realWidth}x$realHeight.ser", null)

        try {
        val notes = ArrayList<String>()
        // The warm-up exposure borrows a pool buffer and puts it back, so both buffers are free
        // when recording begins. Its result only feeds the notes.
        val warmup = pool.take()
        var warmupRc = CaptureFactory.captureDirect(index, warmup, timeoutMs, exposureUs, timings)
        if (warmupRc != 0) {
            Log.w("PlanItASI", "warm-up exposure " + AstroCameraBridge.errorMessage(warmupRc) + "; retrying once")
            warmupRc = CaptureFactory.captureDirect(index, warmup, timeoutMs, exposureUs, timings)
        }
        pool.put(warmup)

        if (warmupRc == 0) {
            if (Build.VERSION.SDK_INT < 26) {
                notes.add("streaming needs Android 8")
            } else {
                notes.add("no open connection \u2014 the camera has to be open first")
            }
        } else {
            notes.add("warm-up exposure failed: " + AstroCameraBridge.errorMessage(warmupRc))
        }
        for (note in notes) {
            Log.i("PlanItASI", note)
        }

        // Timestamps are kept in memory and written as a trailer after the last frame.
        val stamps = ArrayList<Long>(frames)
        val startedMs = System.currentTimeMillis()
        var exposeNs = 0L
        var readNs = 0L
        var snapNs = 0L
        var queueNs = 0L
        var recorded = 0
        var retries = 0
        var lastRc = 0

        // use closes the stream when the block ends, whether normally or by exception.
        target.stream.use { stream ->
            val channel = stream.channel

            val first = bridge.findAsiDevices().firstOrNull()
            val vendorId = first?.vendorId ?: 0
            val second = bridge.findAsiDevices().firstOrNull()
            val productId = second?.productId ?: 0
            // Vendor and product ids come from the first attached ASI device. Without a catalogue
            // match, the header gets color id 0 and a generic instrument name.
            val model = KnownCameras.find(vendorId, productId)
            val colorId = model?.colorId ?: 0
            val instrument = model?.name ?: "Astronomy camera"

            // The header is written with the requested frame count and corrected below if fewer
            // frames are recorded.
            channel.write(
                ByteBuffer.wrap(CaptureFactory.serHeader(realWidth, instrument, realHeight, frames, colorId, 8)),
            )

            var lastProgress = 0L
            while (recorded < frames) {
                val frameStart = System.currentTimeMillis()
                // Blocks while both buffers are out of the pool.
                val buffer = pool.take()
                val snapStart = System.nanoTime()
                lastRc = CaptureFactory.captureDirect(index, buffer, timeoutMs, exposureUs, timings)
                snapNs += System.nanoTime() - snapStart
                // The sums are kept in nanoseconds, hence the factor of 1000. The per-frame
                // figures divide them by the recorded count at the end.
                exposeNs += timings[0] * 1000
                readNs += timings[1] * 1000

                // A failed capture is retried once into the same buffer. A second failure returns
                // the buffer to the pool and ends the loop, keeping the frames already recorded.
                if (lastRc != 0) {
                    Log.w(
                        "PlanItASI",
                        "frame " + (recorded + 1) + " failed after " +
                            (System.currentTimeMillis() - frameStart) + "ms: " +
                            AstroCameraBridge.errorMessage(lastRc) + " -- retrying once",
                    )
                    retries++
                    val retryStart = System.currentTimeMillis()
                    lastRc = CaptureFactory.captureDirect(index, buffer, timeoutMs, exposureUs, timings)
                    if (lastRc != 0) {
                        Log.w(
                            "PlanItASI",
                            "retry failed after " + (System.currentTimeMillis() - retryStart) + "ms: " +
                                AstroCameraBridge.errorMessage(lastRc),
                        )
                        pool.put(buffer)
                        break
                    }
                    Log.i("PlanItASI", "retry succeeded; continuing")
                }

                val queueStart = System.nanoTime()
                // The write happens off this thread, so queueNs measures only the cost of handing
                // the buffer over.
                writer.execute(ChannelWriteTask(buffer, channel, writeError, pool, 8))
                queueNs += System.nanoTime() - queueStart

                // SER timestamps count 100 ns ticks from 0001-01-01.
                stamps.add((frameStart + 62135596800000L) * 10000L)
                // frameStart is in milliseconds, and multiplying by 10 000 gives 100 ns ticks.
                // Each recorded frame gets exactly one stamp, so the trailer length matches the
                // frame count.
                recorded++
                if (frameStart - lastProgress >= 250L || recorded == frames) {
                    // Progress is reported at most once every 250 ms of frame start time, plus
                    // once on the final frame.
                    bridge.reportProgress(recorded, frames, frameStart - startedMs)
                    lastProgress = frameStart
                }
            }

            // shutdown lets the queued writes finish. awaitTermination waits up to 60 s, then any
            // stored write error is rethrown.
            writer.shutdown()
            writer.awaitTermination(60L, TimeUnit.SECONDS)
            writeError.get()?.let { throw it }

            // The trailer holds 8 little-endian bytes per recorded frame. It lands after the last
            // frame because every write task has finished by now.
            val trailer = ByteBuffer.allocate(stamps.size * 8).order(ByteOrder.LITTLE_ENDIAN)
            for (stamp in stamps) {
                trailer.putLong(stamp)
            }
            trailer.flip()
            // A channel write may take only part of the buffer, so it is repeated until nothing
            // remains.
            while (trailer.hasRemaining()) {
                channel.write(trailer)
            }

            // A short recording gets its real frame count into the header.
            if (recorded != frames) {
                // Moves back into the header written first, where the four little-endian bytes
                // overwrite the requested count.
                channel.position(38L)
                val count = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                count.putInt(recorded)
                // Resetting the position to 0 makes all four bytes writable, since the limit is
                // still the capacity of 4.
                count.position(0)
                channel.write(count)
            }
        }
        } catch (e: Exception) {
            // On any failure, the writer is stopped at once and the target aborted, then the
            // exception propagates and nothing is returned.
            writer.shutdownNow()
            target.abort()
            throw e
        }

        val elapsedMs = System.currentTimeMillis() - startedMs
        // The divisor avoids a division by zero when no frame was recorded.
        val divisor = if (recorded > 0) recorded else 1
        // The file is finished only after its stream has closed.
        target.finish(false)
        val path = target.path
        Log.i(
            "PlanItASI",
            "recorded $recorded/$frames to $path in ${elapsedMs}ms, $retries retries",
        )
        Log.i("PlanItASI", "path: single exposure")

        val perFrame = divisor.toLong()
        Log.i(
            "PlanItASI",
            "per frame: expose ${exposeNs / perFrame / 1_000_000}ms, read ${readNs / perFrame / 1_000_000}ms, " +
                "snap ${snapNs / perFrame / 1_000_000}ms, write ${queueNs / perFrame / 1_000_000}ms, " +
                "total ${elapsedMs / perFrame}ms",
        )

        // bytes counts frame data only, without the header or trailer. error holds the last
        // capture failure, or null when the loop ended normally.
        return mapOf(
            "path" to target.path,
            "frames" to recorded,
            "requested" to frames,
            "width" to realWidth,
            "height" to realHeight,
            "elapsedMs" to elapsedMs,
            "bytes" to recorded.toLong() * realWidth * realHeight,
            "retries" to retries,
            "streaming" to false,
            "error" to (if (lastRc == 0) null else AstroCameraBridge.errorMessage(lastRc)),
        )
    }

    /** Opens the camera, sets the ROI and takes one warm-up exposure; nothing is recorded. */
    private fun probeFrame(): Any {
        if (!CaptureFactory.isSdkInstalled()) {
            throw IllegalStateException("the ASI SDK is not installed")
        }

        val index = call.argument<Number>("id")?.toInt() ?: 0
        val width = call.argument<Number>("width")?.toInt() ?: 0
        val height = call.argument<Number>("height")?.toInt() ?: 0
        val binning = call.argument<Number>("bin")?.toInt() ?: 1
        // read but not used here
        call.argument<Number>("bits")?.toInt()
        // The default exposure here is 1000 µs, a tenth of the snap's default.
        val exposureUs = call.argument<Number>("exposureUs")?.toLong() ?: 1000L
        val gain = (call.argument<Number>("gain")?.toLong()) ?: 100L
        // read but not used here
        call.argument<Number>("frames")?.toInt()

        // open it, unless it is already the open one
        if (bridge.openCameraIndex != index) {
            bridge.closeCamera()

            val rc = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge
                .openCamera(index) else 1000

            if (rc != 0) {
                throw IllegalStateException("open failed: " + AstroCameraBridge.errorMessage(rc))
            }

            bridge.openCameraIndex = index
        }

        val roiRc = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge
            .setRoi(index,width,height,binning) else 1000

        if (roiRc != 0) {
            throw IllegalStateException(
                "ROI ${width}x$height rejected: ${AstroCameraBridge.errorMessage(roiRc)}",
            )
        }
        CaptureFactory.setControlValue(index, 1, exposureUs)
        CaptureFactory.setControlValue(index, 0, gain)

        val after = if (CaptureFactory.isNativeLoaded()) AstroCameraBridge
            .getRoi(index) else null

        if (after == null) throw IllegalStateException("could not read the ROI back")

        val realWidth = after[0]
        val realHeight = after[1]

        val buffer = ByteArray(realWidth * realHeight)

        // The first exposure may fail; retry once with a longer timeout.
        var rc = CaptureFactory.captureFrame(index,5000,buffer)

        if (rc != 0) {
            Log.w("PlanItASI", "warm-up exposure " + AstroCameraBridge.errorMessage(rc) + "; retrying once")
            rc = CaptureFactory.captureFrame(index,15000,buffer)
        }

        // Two failures end the probe with an error carrying the second code.
        if (rc != 0) {
            throw IllegalStateException(
                "warm-up exposure failed: " + AstroCameraBridge.errorMessage(rc),
            )
        }

        val log = mutableListOf<String>()
        val status = mapOf("stage" to "none","log" to log)

        log.add("no open connection \u2014 the camera has to be open first")

        // The result starts from stage "none" and the log list, then gets the read-back width and
        // height.
        val frame = status.toMutableMap()

        frame["width"] = realWidth
        frame["height"] = realHeight

        val raw = frame.remove("frame") as? ByteArray

        raw?.let {
            frame["png"] = AstroCameraBridge.toPngBytes(realWidth, realHeight, it)
        }

        return frame
    }

    /**
     * Opens a camera through the first USB path that matches the attached hardware and reads up to
     * frames frames. It reports stage, log, size, frame count, elapsed time, fps and a PNG of the
     * frame left in the buffer. Early returns still carry stage, log and size.
     */
    private fun benchmark(): Any {
        val activity = bridge.activity

        // The configuration as the caller asked for it, so that every early
        // return carries it.
        val width = call.argument<Number>("width")?.toInt() ?: 1024
        val height = call.argument<Number>("height")?.toInt() ?: 1024
        val exposureUs = call.argument<Number>("exposureUs")?.toLong() ?: 1000L
        val gain = call.argument<Number>("gain")?.toInt() ?: 100
        val offset = call.argument<Number>("offset")?.toInt() ?: 30
        val binning = call.argument<Number>("bin")?.toInt() ?: 1
        val bits = call.argument<Number>("bits")?.toInt() ?: 8
        val frames = call.argument<Number>("frames")?.toInt() ?: 30

        // Any camera the bridge holds through the SDK is closed before any USB path opens a
        // device.
        bridge.closeCamera()

        val log = mutableListOf<String>()
        // result is filled in step by step; stage and log are present on every return.
        val result = mutableMapOf<String, Any?>("stage" to "none","log" to log, "width" to width, "height" to height,)

        val usbDevices = bridge.findAsiDevices()
        val usbDeviceId = call.argument<Number>("usbDeviceId")?.toInt()
        // A given usbDeviceId picks exactly that device. Otherwise the first device the registry
        // knows is used, and there may be none.
        val usbDevice = if (usbDeviceId != null) {
            usbDevices.firstOrNull { it.getDeviceId() == usbDeviceId }
        } else {
            usbDevices.firstOrNull { CameraDeviceRegistry.lookup(it.vendorId, it .productId) != null }
        }

        // An id that matches no attached device ends here, with the stage saying so.
        if (usbDeviceId != null && usbDevice == null) {
            result["stage"] = "selected camera is not attached"
            return result
        }

        val model = usbDevice?.let {
            CameraDeviceRegistry.lookup(it.vendorId, it.productId)
        }

        // A colorOutput from the catalogue entry decides Player One handling whenever it is
        // present.
        val colorOutput = model?.extra?.getString("colorOutput")

        val playerOne = if (model != null && colorOutput != null) {
            colorOutput == "player_one"
        } else {
            // Not in the catalogue: any Player One vendor id counts.
            usbDevices.any { it.vendorId == 0xA0A0 }
        }

        // The pixel count of the requested size, used for the fallback frame size in the
        // catalogued branch.
        val pixels = width*height

        // asi and oneK test every attached device, not only the selected one.
        val asi = bridge
            .findAsiDevices()
            .any { AsiUsbFamily.looksLikeAsiCamera(it) || AsiUsbFamily.looksLikeLegacyAsiCamera(it) }

        val oneK = bridge
            .findAsiDevices()
            .any{ Vendor1351Catalog.looksLikeAsi1352mcImx(it) }

        // The branches below are tried in order: catalogued model, Vendor1351 match, ASI family,
        // Player One, then the generic controller. Each sets the stage, frame reader, frame size
        // and closer.
        var stage: String
        var frameReader: UsbFrameReader?
        var bytesPerFrame: Int
        var outW = width
        var outH = height
        var frontend: CallbackDispatcher? = null
        var qhyEntry: GainSpec? = null
        // The number of significant bits in a 16-bit sample; it stays 16 unless a branch supplies
        // padding.
        var dataBits = 16
        val closer: (MutableList<String>) -> Any?

        if (model != null) {
            val startOffset = call.argument<Number>("offset")?.toInt()
                ?: model.defaults.getInt("initialOffset")


            val rowsChanged = A_2(11)

            val attempt = CaptureFactory.openSession(activity,usbDevice,model,width,height,bits,binning,false,false,exposureUs,gain,startOffset,100,0,-1,-1,log,rowsChanged)

            stage = attempt.stage
            val session = attempt.session


            frameReader = session?.reader

            // closer is invoked with the log in the finally below, once reading is over.
            closer = StopAction(attempt, 0)

            if (session != null) {
                outW = session.outWidth
                outH = session.outHeight
                // Only this branch sets a frontend, which processes each frame before conversion.
                frontend = CallbackDispatcher(model, session.filter, 19)
            }

            // Without a reader, the size falls back to bits/8 bytes per requested pixel: 16 bits
            // at 1024 x 1024 gives 2 097 152 bytes.
            bytesPerFrame = frameReader?.frameSize ?: (bits/8*pixels)
        } else if (oneK) {
            val attempt = Vendor1351Catalog.startCapture(activity,exposureUs,gain,bits,null,log)
            val bind =  attempt.session as CaptureSession?
            qhyEntry = bind?.profile?.gainSpec
            // The profile's padding becomes the significant bit count used when 16-bit samples are
            // shifted down to 8 bits.
            dataBits = bind?.profile?.padding ?: 16
            stage = attempt.stage

            closer = ListCallbackAdapter(attempt, 0)

            outW = attempt.width
            outH = attempt.height
            frameReader = bind?.reader

            bytesPerFrame = frameReader?.frameSize ?: (outW*outH)
        } else if (asi) {
            val attempt = AsiUsbFamily.startCapture( activity, exposureUs, gain, offset, bits, log, 100, null)
            val binding = attempt.session

            qhyEntry = binding?.let { AsiUsbFamily.gainSpecOf(it.entry.spec) }

            stage = attempt.stage

            frameReader = binding?.reader

            closer = ListEventAdapter(attempt, 0)


            outW = attempt.width
            outH = attempt.height

            // The fallback adds the family's extra bytes to the pixel data.
            bytesPerFrame = frameReader?.frameSize ?: (AsiUsbFamily.extraBytes + outW * outH*(bits / 8))

        } else if (playerOne) {

            val gainHook = A_2(18)
            val configuredOffset = call.argument<Number>("offset")?.toInt()


            val attempt = PlayerOneCatalog.startCapture(activity,exposureUs,gain,binning,bits,width,height,-1,-1,100,0,false,log,false,null,configuredOffset,gainHook)



            stage = attempt.stage


            val session = attempt.session


            frameReader = session?.reader

            closer = ListChangeAdapter(attempt, 0)

            outW = attempt.width
            outH = attempt.height
            bytesPerFrame = FrameMath.frameBytes(bits,8,outW*outH,16)
        } else {
            val openAttempt = CameraCaptureController.captureWithRetry(
                activity, width, height, exposureUs, gain, offset, bits, log,
                100,
                null,
                A_2(12),
                -1,
                -1,
            )

            val usb: UsbCameraSession? = openAttempt.session

            stage = openAttempt.stage
            qhyEntry = usb?.mode
            frameReader = usb?.observer

            closer = ListResultAdapter(openAttempt, 0)

            if (usb != null) {
                outW = usb.index
                outH = usb.pipeIndex
            }

            // Here the size is always computed from the output shape and bits.
            bytesPerFrame = outW*outH*(bits/8)
        }

        result["stage"] = stage
        result["width"] = outW
        result["height"] = outH

        // With no reader, nothing is read and the result returns with stage and size only.
        val reader = frameReader ?: return result

        try {

            // One direct buffer receives every frame, and the PNG is made from what it holds after
            // the loop.
            var frame: ByteBuffer = ByteBuffer.allocateDirect(bytesPerFrame)
            var got = 0

            val started = System.nanoTime()

            for (i in 0 until frames) {
                val n = reader.readFrame(frame)
                // A short or failed read stops the run, so got counts only frames of the full
                // expected size.
                if (n != bytesPerFrame) break
                got += 1
            }

            val elapsedMs = (System.nanoTime() - started) / 1_000_000L

            result["frames"] = got
            result["elapsedMs"] = elapsedMs

            // Without a whole frame or a measurable time, no fps or PNG is produced.
            if (got <= 0 || elapsedMs <= 0L) {
                log.add("no whole frame arrived")
            } else {
                // Example: 30 frames in 600 ms gives 50.0 fps and a log line of 20 ms each.
                result["fps"] = got * 1000.0 / elapsedMs

                log.add("$got frames in ${elapsedMs}ms \u2014 ${elapsedMs / got}ms each")

                val pixels = outW * outH

                val gray = ByteArray(pixels)

                // A 16-bit frame from an uncatalogued camera: report which wide
                // readout it looks like.
                if (model == null && bits == 16 && !playerOne) {
                    val int = BufferSpec(pixels*2,  qhyEntry)
                    int.fill(frame)
                    log.add("wide readout: ${int.result ?: "undecided"}")
                }

                val pixelFrontend = frontend

                val finished = if (pixelFrontend != null) {
                    // The return value is cast to ByteBuffer and used in place of the raw frame.
                    pixelFrontend.invoke(frame) as ByteBuffer
                } else {
                    frame
                }

                finished.position(0)

                if (bits == 16) {
                    // Little-endian samples with dataBits significant bits,
                    // shifted down to 8 bits and clipped.
                    require(dataBits in 8..16)
                    // Example with 12 significant bits: the shift is 4, so sample 0x0FFF (4095)
                    // becomes 255. With 16 bits the shift is 8.
                    val shift = dataBits - 8
                    for (i in 0 until pixels) {
                        val at = i * 2
                        // Samples past the buffer's limit read as 0 instead of throwing.
                        var value = if (at >= 0 && at + 2 <= finished.limit()) {
                            val low = finished.get(at).toInt() and 0xff
                            val high = finished.get(at + 1).toInt() and 0xff
                            ((high shl 8) or low) ushr shift
                        } else {
                            0
                        }
                        // Values above 255 arise when a sample has more bits set than dataBits
                        // allows, and they are clipped.
                        if (value > 255) {
                            value = 255
                        }
                        gray[i] = value.toByte()
                    }
                } else {
                    // An 8-bit frame is copied straight into gray, which needs at least pixels
                    // bytes remaining from position 0.
                    finished.get(gray)
                }

                result["png"] = AstroCameraBridge.toPngBytes(outW, outH, gray)
            }
        } finally {
            // The closer runs with the log whether reading succeeded or threw.
            closer.invoke(log)
        }

        return result
    }

    /** Starts writing the live view's frames to a new SER file. */
    private fun startRecording(): Any {
        // Recording needs the live view and its frame shape, and a second start is refused while a
        // session is set.
        val recorder = bridge.recordingSession ?: throw IllegalStateException("the live view is not running")
        val shape = bridge.downloadState ?: throw IllegalStateException("the live view has no shape")

        if (recorder.session != null) {
            throw IllegalStateException("already recording")
        }

        val started = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

        val width = shape.width
        val height = shape.height

        val finalName = "PlanIt-$started-${width}x$height.ser"
        val targetFile = bridge.createRecordingFile(finalName, call.argument<String>("subfolder"))

        // A value of 0 for either limit means no limit. Both limits are stored, but the log names
        // only the frame limit when it is set.
        val max = call.argument<Number>("limitFrames")?.toInt() ?: 0
        val s = call.argument<Number>("limitSeconds")?.toInt() ?: 0

        val replay = call.argument<Boolean>("replay") ?: false

        // If the SER writer cannot be built, the created file is aborted before the error
        // propagates.
        val writer = try {
            DownloadedSer(
                targetFile,
                shape.width,
                shape.height,
                shape.bytesPerPixel,
                shape.colorId,
                shape.bitsPerPlane,
                shape.instrument,
                call.argument<Number>("mirror")?.toInt() ?: 0,
            )
        } catch (error: Exception) {
            targetFile.abort()
            throw error
        }

        recorder.listener = FrameListener(bridge, 1)

        val limitMs = s * 1000L
        recorder.frameLimit = max
        // The deadline is absolute on the nanoTime clock: 30 s becomes now plus 30 000 000 000 ns,
        // and 0 means none.
        recorder.deadlineNanos = if (limitMs > 0L) System.nanoTime() + limitMs * 1_000_000 else 0L
        // Replay is flagged only when it is asked for and a replay sink exists.
        recorder.replayRequested.set(replay && recorder.sink != null)
        // session is assigned last, after the listener, limits and replay flag are in place.
        recorder.session = writer

        // held reports the frames in the replay sink, or 0 when there is no sink.
        val fromReplay = if (replay) {
            " from the replay buffer (${recorder.sink?.held ?: 0} held)"
        } else {
            ""
        }
        val limit = if (max > 0) {
            " for $max frame(s)"
        } else if (s > 0) {
            " for ${s}s"
        } else {
            ""
        }
        Log.i("PlanItASI", "recording$fromReplay$limit")

        return mapOf(
            "path" to targetFile.path,
            "recording" to true,
        )
    }

    /** Writes an image file the caller sends. */
    private fun saveImage(): Any {
        val rawName = call.argument<String>("name") ?: throw IllegalArgumentException("image name is required")
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "M42 final.png" becomes "M42_final.png".
        val fileName = rawName.replace(Regex("""[^A-Za-z0-9._-]"""), "_")

        // After replacement only an empty name can be blank, so this rejects an empty name.
        if (fileName.isBlank()) {
            throw IllegalArgumentException("image name is required")
        }

        val bytes = call.argument<ByteArray>("bytes") ?:  throw IllegalArgumentException("image bytes are required" )
        if (bytes.isEmpty()) {
            throw IllegalArgumentException("image bytes are empty")
        }

        // A blank subfolder is treated as none.
        val sub = call.argument<String>("subfolder")?.trim()?.takeIf {it.isNotEmpty()}


        val output = FileRangeReader.createTarget(bridge.activity, fileName, sub)

        try {
            output.stream.use {
                it.write(bytes)
                // sync forces the bytes to the storage device before the target is finished.
                it.fd.sync()
            }

            output.finish(true)

            val fileUri = output.fileUri
            // uri falls back to the path when the target has no file URI.
            return mapOf( "path" to output.path, "uri" to (fileUri?.toString() ?: output.path) )
        }  catch (e: Exception) {
            // Any failure, including one in finish, aborts the target and rethrows.
            output.abort()
            throw e
        }
    }

    /** Opens the file a downloaded SER will fill, before any frame arrives. */
    private fun beginDownloadedSer(): Any {
        // Only one downloaded SER may be open; frames then reach it through the default action.
        if (bridge.previewSession != null) {
            throw IllegalStateException("already writing a downloaded SER")
        }

        val requested = call.argument<String>("name") ?: "indigo.ser"
        // Unsafe characters become underscores and leading dots are dropped: "../m31.ser" becomes
        // ".._m31.ser" and then "_m31.ser". An empty result falls back to indigo.ser.
        val cleanName = requested.replace(Regex("""[^A-Za-z0-9._-]"""), "_").trimStart('.').ifBlank { "indigo.ser" }

        val targetFile = bridge.createRecordingFile( cleanName, call.argument<String>("subfolder") )

        try {
            // width, height and bytesPerPixel are required. A missing one throws inside the try,
            // so the created file is aborted too.
            val instance = DownloadedSer(
                targetFile,
                (call.argument<Number>("width")?.toInt()) ?: throw IllegalArgumentException("width"),
                (call.argument<Number>("height")?.toInt()) ?: throw IllegalArgumentException("height"),
                (call.argument<Number>("bytesPerPixel")?.toInt()) ?: throw IllegalArgumentException("bytesPerPixel"),
                (call.argument<Number>("colorId")?.toInt()) ?: 0,
                (call.argument<Number>("bitsPerPlane")?.toInt()) ?: 8,
                (call.argument<String>("instrument")) ?: "INDIGO camera",
                call.argument<Number>("mirror")?.toInt() ?: 0
            )

            // Stored on the bridge so later calls append frames to it and a second begin is
            // refused.
            bridge.previewSession = instance

            // uri falls back to the target path when the writer has no file URI.
            return mapOf("path" to targetFile.path,"uri" to (instance.fileUri ?: targetFile.path))
        } catch (error: Exception) {
            // A file the SER was meant to fill, left behind to masquerade as one.
            targetFile.abort()
            throw error
        }
    }
}
