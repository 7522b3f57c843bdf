package com.solriza.planitearth

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [FakeUsbConnectionShadow::class, FakeUsbManagerShadow::class])
class AstroExportTest : AstroChannelBench() {
    private val recordings get() = RecordingStorage.defaultDirectory(activity)

    // 30 frames of 16x12 mono pixels at 20, 10 ms apart. A 2x2 plane at 200 crosses frames 12 to 15,
    // moving 2 pixels right a frame; frame 3 has one hot pixel.
    private fun frame(index: Int, plane: Boolean) = ByteArray(16 * 12) { p ->
        val x = p % 16 - 2 * (index - 12)
        when {
            plane && index in 12..15 && x in 2..3 && p / 16 in 5..6 -> 200
            plane && index == 3 && p == 40 -> 255
            else -> 20
        }.toByte()
    }

    private fun recording(name: String, plane: Boolean = true): String {
        val trailer = ByteBuffer.allocate(30 * 8).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 30) trailer.putLong((1_700_000_000_000L + i * 10 + 62135596800000L) * 10000)
        val file = File(activity.filesDir, name)
        file.writeBytes(AsiSdk.serHeader(16, "test", 12, 30, 0, 8) + (0 until 30).flatMap { frame(it, plane).asList() } + trailer.array())
        return file.path
    }

    private fun export(path: String, requestId: String? = null) = Reply().also {
        dart.invokeMethod(channel, "postProcessAirplaneRecording", mapOf("requestId" to requestId, "path" to path, "exportAvi" to true), it)
    }

    @Test
    fun anAirplaneIsFoundAndItsFramesExportedAsSerAviAndTrail() {
        val reply = dart.call(channel, "postProcessAirplaneRecording", mapOf("requestId" to "r1", "path" to recording("pass.ser"),
            "exportSer" to true, "exportAvi" to true, "createTrailComposite" to true, "mirroring" to "horizontal"), 20000)
        val result = reply.value as Map<*, *>
        // Frames 12 to 15 hold it, ten frames either side are kept; the hot pixel is too small to count.
        assertEquals(listOf(12, 15, 2, 25), listOf("detectedFirst", "detectedLast", "savedFirst", "savedLast").map(result::get))
        assertEquals(File(recordings, "pass-airplane.ser").path, result["serPath"])

        val ser = File(result["serPath"] as String).readBytes()
        val header = ByteBuffer.wrap(ser).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(0, 16, 12, 8, 24), listOf(18, 26, 30, 34, 38).map(header::getInt))
        for (k in 0 until 24) {
            val mirrored = frame(k + 2, true).toList().chunked(16).flatMap { it.reversed() }.toByteArray()
            assertArrayEquals("frame ${k + 2}", mirrored, ser.copyOfRange(178 + k * 192, 178 + (k + 1) * 192))
        }
        assertEquals(1_700_000_000_020L, (header.getLong(178 + 24 * 192) / 10000 - 62135596800000L))

        // The AVI: 24 frames 10 ms apart of 16x12 BGR rows, bottom-up, and a whole RIFF file.
        val avi = File(result["aviPath"] as String).readBytes()
        val riff = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(avi.size - 8, 10_000, 24, 16, 12), listOf(4, 32, 48, 64, 68).map(riff::getInt))
        assertEquals("00db", String(avi, 224, 4))
        // Frame 12 is the 11th saved: row 5 is the 7th from the bottom, pixel 2 mirrored is pixel 13.
        assertEquals(listOf(20, 200, 200), (11..13).map { avi[224 + 10 * 584 + 8 + 6 * 48 + it * 3].toInt() and 0xff })
        assertNull(result["aviError"])

        // The trail: each pixel's brightest value over the four detected frames, mirrored.
        val trail = BitmapFactory.decodeFile(result["compositePath"] as String)
        for (x in 0 until 16) {
            assertEquals("x $x", if (x in 6..13) Color.rgb(200, 200, 200) else Color.rgb(20, 20, 20), trail.getPixel(x, 6))
        }
        assertEquals(Color.rgb(20, 20, 20), trail.getPixel(7, 2))

        // Progress went to Dart for each frame looked at and each frame saved, under the request's id.
        val progress = dart.sent(channel).filter { it.method == "onSerPostProcessProgress" }.map { it.arguments as Map<*, *> }
        assertEquals(54, progress.count { it["requestId"] == "r1" })
        assertEquals(mapOf("stage" to "saving", "done" to 24, "total" to 24, "requestId" to "r1"), progress.last())
    }

    @Test
    fun aPausedExportCanBeCancelledAndFailuresAreAnsweredOrReported() {
        val queue = hold(activity.astroCameraBridge!!.postProcessExecutor)
        val paused = export(recording("paused.ser"), "r2")
        assertEquals(true, dart.call(channel, "controlSerPostProcessing", mapOf("requestId" to "r2", "action" to "paused")).value)
        queue.countDown()
        waitFor(300) { paused.done }
        assertFalse(paused.done)
        dart.call(channel, "controlSerPostProcessing", mapOf("requestId" to "r2", "action" to "cancelled"))
        waitFor { paused.done }
        assertEquals(mapOf("cancelled" to true), paused.value)
        assertEquals(emptyList<String>(), recordings.list()!!.filter { it.startsWith("paused") })

        // Nothing stands out: the export fails. An AVI that cannot be written is reported beside the SER.
        val empty = export(recording("empty.ser", plane = false))
        File(recordings, "pass-airplane.avi").mkdirs()
        val noAvi = export(recording("pass.ser"))
        waitFor(20000) { empty.done && noAvi.done }
        assertEquals(listOf("SER_POST_PROCESS", "no airplane found in the recording"), listOf(empty.code, empty.message))
        val result = noAvi.value as Map<*, *>
        assertEquals(listOf(true, null, true), listOf(File(result["serPath"] as String).isFile, result["aviPath"], (result["aviError"] as String).contains("pass-airplane.avi")))
    }

    @Test
    fun anHdRecordingExportsItsAvi() {
        // Two 1280x960 frames at 20; the second holds a 4x4 plane at 200 at (8, 900).
        val (w, h) = 1280 to 960
        val frames = ByteArray(2 * w * h) { 20 }
        for (y in 900 until 904) for (x in 8 until 12) frames[w * h + y * w + x] = 200.toByte()
        val file = File(activity.filesDir, "hd.ser").apply { writeBytes(AsiSdk.serHeader(w, "test", h, 2, 0, 8) + frames) }
        val result = dart.call(channel, "postProcessAirplaneRecording", mapOf("path" to file.path, "exportAvi" to true), 20000).value as Map<*, *>
        // Row 900 of the second frame is the 60th from the bottom of its bottom-up BGR rows.
        val avi = File(result["aviPath"] as String).readBytes()
        val row = 224 + (8 + w * 3 * h) + 8 + 59 * w * 3
        assertEquals(listOf(20, 200, 200, 20), listOf(7, 8, 11, 12).map { avi[row + it * 3].toInt() and 0xff })
    }

    @Test
    fun onASolarDiscTheSilhouetteIsFoundAndTheFramesAlignedAndColorized() {
        // 12 frames of a 20x20 mono sun of radius 5 at 200 on 10, its centre wandering between
        // (8, 9) and (9, 9); frames 5 and 6 hold a 2x2 plane at 60 just right of the centre.
        val frames = (0 until 12).flatMap { i ->
            val cx = 8 + i % 2
            (0 until 400).map { p ->
                val (x, y) = p % 20 - cx to p / 20 - 9
                (if (i in 5..6 && x in 1..2 && y in 0..1) 60 else if (x * x + y * y <= 25) 200 else 10).toByte()
            }
        }
        val file = File(activity.filesDir, "sun.ser").apply { writeBytes(AsiSdk.serHeader(20, "test", 20, 12, 0, 8) + frames) }
        val reply = dart.call(channel, "postProcessSerRecording", mapOf("path" to file.path, "subject" to "plane", "exportAvi" to false,
            "colorizeMonoSun" to true, "alignOnDisc" to true, "createTrailComposite" to true), 20000)
        val result = reply.value as Map<*, *>
        assertEquals(listOf(5, 6, 0, 11, null), listOf("detectedFirst", "detectedLast", "savedFirst", "savedLast", "aviPath").map(result::get))
        // RGB frames, the sun tinted orange and its centre moved to (10, 10) in each.
        val ser = File(result["serPath"] as String).readBytes()
        assertEquals(listOf(100, 12), listOf(18, 38).map(ByteBuffer.wrap(ser).order(ByteOrder.LITTLE_ENDIAN)::getInt))
        val out = (0 until 12).map { ser.copyOfRange(178 + it * 1200, 178 + (it + 1) * 1200).map { b -> b.toInt() and 0xff } }
        assertEquals(listOf(200, 150, 50, 200, 150, 50, 10, 7, 2), listOf(10, 15, 16).flatMap { x -> out[0].subList(600 + x * 3, 603 + x * 3) })
        val discs = out.map { f -> (0 until 400).filter { f[it * 3] == 200 } }
        assertEquals(List(10) { discs[0] }, discs.filterIndexed { i, _ -> i !in 5..6 })
        // The trail keeps each pixel's darkest value: the silhouette, where it crossed the aligned disc.
        val trail = BitmapFactory.decodeFile(result["compositePath"] as String)
        assertEquals(listOf(Color.rgb(200, 150, 50), Color.rgb(60, 45, 15), Color.rgb(60, 45, 15), Color.rgb(200, 150, 50)),
            (10..13).map { trail.getPixel(it, 11) })

        // A colour mosaic moves by whole cells only, and its RGGB (8) cells mirrored left to right
        // read GRBG (9): frame 1, centred at (9, 9), is only mirrored.
        file.writeBytes(file.readBytes().also { it[18] = 8 })
        val mosaic = dart.call(channel, "postProcessSerRecording", mapOf("path" to file.path, "subject" to "plane", "exportAvi" to false,
            "alignOnDisc" to true, "mirroring" to "horizontal"), 20000).value as Map<*, *>
        val cells = File(mosaic["serPath"] as String).readBytes()
        assertEquals(9, ByteBuffer.wrap(cells).order(ByteOrder.LITTLE_ENDIAN).getInt(18))
        assertArrayEquals(frames.subList(400, 800).chunked(20).flatMap { it.reversed() }.toByteArray(), cells.copyOfRange(578, 978))
    }
}
