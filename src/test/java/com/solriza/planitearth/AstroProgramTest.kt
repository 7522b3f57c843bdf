package com.solriza.planitearth

import android.graphics.BitmapFactory
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [FakeUsbConnectionShadow::class, FakeUsbRequestShadow::class, FakeUsbManagerShadow::class])
class AstroProgramTest : AstroChannelBench() {

    /** A program camera whose sensor id register (request 0xA1) reads [chip]. */
    open class ProgramCamera(val chip: Int, name: String = "/dev/bus/usb/001/012", vendor: Int = 1234, product: Int = 5678) :
        StreamingFake(name, vendor, product, "Program") {
        override fun answer(request: Control, into: ByteArray): Int {
            if (request.request != 0xA1) return 0
            into[0] = chip.toByte()
            into[1] = (chip shr 8).toByte()
            return 2
        }

        /** The vendor writes: request, register or value, and the byte written. */
        fun writes() = controls.filter { it.type == 0x40 }.map { listOf(it.request, it.value, it.index) }
    }

    // The 640x480 mono program of AstroCameraTest, binning in software, with a sensor that must be
    // identified and registers for the wire size, gain, offset and streaming.
    private fun install(marker: String = "header_trailer", repairRows: Int = 0, timed: String = "", serColorId: Int = 0) {
        val profile = AstroCameraTest.profile(
            """[${AstroCameraTest.geometry},{"op":"set","name":"softwareBin","value":{"get":"bin"}}$timed]""",
        )
        profile.getJSONObject("sensor").put("serColorId", serColorId)
        profile.getJSONObject("pixels").put("marker", marker).put("repairRows", repairRows)
        val procedures = profile.getJSONObject("program").getJSONObject("procedures")
        fun word(register: Int, value: String) = """{"op":"word","request":160,"bytes":2,"register":$register,"value":{"get":"$value"}}"""
        fun stream(on: Int) = """{"op":"control","type":64,"request":176,"value":$on,"index":0}"""
        procedures.put("initialize", JSONArray("""[{"op":"control","type":192,"request":161,"value":0,"index":0,"length":2,"into":"chip"},
            {"op":"require","condition":{"op":"eq","args":[{"get":"chip"},4660]},"message":"unknown sensor"}]"""))
        procedures.put("configure", JSONArray("[${word(16, "wireWidth")},${word(18, "wireHeight")}]"))
        procedures.put("apply", JSONArray("[${word(4, "gain")},${word(6, "offset")}]"))
        procedures.put("start", JSONArray("[${stream(1)}]"))
        procedures.put("stop", JSONArray("[${stream(0)}]"))
        procedures.put("abort", JSONArray("[${stream(2)}]"))
        val installed = dart.call(channel, "catalogueInstall", mapOf("payloads" to listOf(profile.toString())))
        assertEquals(mapOf("installed" to 1), installed.value)
    }

    /** Starts the preview (or [method]) while the camera keeps sending [frame], runs [check] on the start's report and stops it. */
    private fun streaming(frame: ByteArray, arguments: Map<String, Any>, method: String = "previewStart", check: (ProgramCamera, Map<*, *>) -> Unit) {
        val camera = UsbBench.attach(ProgramCamera(0x1234)) as ProgramCamera
        camera.frame = frame
        camera.run(true)
        try {
            val report = dart.call(channel, method, arguments, 30_000).value as Map<*, *>
            assertEquals("${report["log"]}", "streaming", report["stage"])
            check(camera, report)
        } finally {
            camera.run(false)
            dart.call(channel, "previewStop")
        }
        // Stopping runs the program's stop procedure.
        assertEquals(listOf(176, 0, 0), camera.writes().last())
    }

    /** The rows the preview sampled, [width] bytes each. */
    private fun sampleRows(width: Int, height: Int): ByteArray {
        val sample = dart.call(channel, "frameSample").value as Map<*, *>
        assertEquals(listOf(width, height, 8), listOf(sample["width"], sample["height"], sample["bits"]))
        return (sample["bytes"] as ByteArray).also { assertEquals(12 * width, it.size) }
    }

    @Test
    fun programCameraStreamsBinnedFramesThroughItsProgram() {
        install()
        // A wire frame whose 2x2 cells hold x, x + 20, x + 40 and x + 60 around column x / 2 % 190.
        val frame = ByteArray(640 * 480) { i -> (i % 640 / 2 % 190 + 20 * (i % 2) + 40 * (i / 640 % 2)).toByte() }
        // Bin 2 of the whole sensor, gain 300, offset 12.
        streaming(frame, mapOf("bin" to 2, "gain" to 300, "offset" to 12, "exposureUs" to 5000)) { camera, report ->
            assertEquals(listOf(320, 240), listOf(report["width"], report["height"]))
            // The validated wire size (640x480), gain and offset went out a byte at a time, then the stream started.
            assertEquals(
                listOf(
                    listOf(160, 16, 128), listOf(160, 17, 2), listOf(160, 18, 224), listOf(160, 19, 1),
                    listOf(160, 4, 44), listOf(160, 5, 1), listOf(160, 6, 12), listOf(160, 7, 0), listOf(176, 1, 0),
                ),
                camera.writes(),
            )
            // Each preview pixel is its 2x2 cell's mean: column x / 2 % 190 plus 30.
            val bytes = sampleRows(320, 240)
            for (x in listOf(0, 7, 199, 200, 319)) assertEquals(x % 190 + 30, bytes[5 * 320 + x].toInt() and 255)
            waitFor { dart.sent(channel).any { it.method == "onPreviewFrame" } }
            val shown = dart.sent(channel).first { it.method == "onPreviewFrame" }.arguments as Map<*, *>
            assertEquals(listOf(320, 240), listOf(shown["width"], shown["height"]))
        }
    }

    @Test
    fun aColourProgramCameraRecordsItsDebayeredFramesAsRgb() {
        install(timed = """,{"op":"set","name":"outputMonochrome","value":0}""", serColorId = 8)
        // RGGB cells whose red, green and blue sites hold 200, 100 and 50, recorded as RGB24 (format 2).
        val frame = ByteArray(640 * 480) { i -> (if (i % 2 == 0 && i / 640 % 2 == 0) 200 else if (i % 2 == 1 && i / 640 % 2 == 1) 50 else 100).toByte() }
        streaming(frame, mapOf("bin" to 1, "format" to 2)) { _, _ ->
            val path = (dart.call(channel, "previewRecordStart", mapOf("limitFrames" to 1)).value as Map<*, *>)["path"] as String
            waitFor { dart.sent(channel).any { it.method == "onRecorded" } }
            val ser = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals(listOf(100, 200, 100, 50), listOf(ser.getInt(18)) + (178..180).map { ser.get(it).toInt() and 255 })
        }
    }

    @Test
    fun directProbeTimesAProgramCameraThroughItsProgramAndClosesIt() {
        install()
        val frame = ByteArray(640 * 480) { i -> (i % 640 / 2 % 190 + 20 * (i % 2) + 40 * (i / 640 % 2)).toByte() }
        streaming(frame, mapOf("bin" to 2, "width" to 320, "height" to 240, "frames" to 10), "directProbe") { _, report ->
            assertEquals(listOf(10, 320, 240), listOf(report["frames"], report["width"], report["height"]))
            // The PNG holds the binned frame: each pixel its 2x2 cell's mean.
            val png = report["png"] as ByteArray
            assertEquals(199 % 190 + 30, BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(199, 5) and 255)
        }
    }

    @Test
    fun pairedWordFramesAreCheckedAndTheirMarkersRepairedFromTheNextRow() {
        install("paired_words", repairRows = 1)
        // Rows hold their index % 200; the frame opens with 0x5A7E and a word that it repeats before its closing 0x3CF0.
        val frame = ByteArray(640 * 480) { i -> (i / 640 % 200).toByte() }
        listOf(0x7E, 0x5A, 9, 4).forEachIndexed { i, b -> frame[i] = b.toByte() }
        listOf(9, 4, 0xF0, 0x3C).forEachIndexed { i, b -> frame[frame.size - 4 + i] = b.toByte() }
        streaming(frame, mapOf("bin" to 1)) { _, report ->
            assertEquals(listOf(640, 480), listOf(report["width"], report["height"]))
            // Rows 0 and 479 are sampled: their outer four bytes now come from rows 1 and 478.
            val bytes = sampleRows(640, 480)
            assertEquals(listOf(1, 1, 1, 1, 0), (0..4).map { bytes[it].toInt() and 255 })
            assertEquals(listOf(79, 78, 78, 78, 78), (11 * 640 + 635 until 12 * 640).map { bytes[it].toInt() and 255 })
        }
    }

    @Test
    fun anUnknownSensorFailsTheSetupAndAbortsIt() {
        install()
        val camera = UsbBench.attach(ProgramCamera(0x4321)) as ProgramCamera
        val report = dart.call(channel, "previewStart", mapOf("bin" to 1)).value as Map<*, *>
        assertEquals("setup failed", report["stage"])
        assertTrue("${report["log"]}", (report["log"] as List<*>).contains("initialize: unknown sensor"))
        // Nothing was configured; the abort procedure ran.
        assertEquals(listOf(listOf(176, 2, 0)), camera.writes())
        assertEquals(null, dart.call(channel, "frameSample").value)
        dart.call(channel, "previewStop")
    }

    @Test
    fun aTimedProgramStartsEachExposureBeforeItsFrameIsRead() {
        install(timed = """,{"op":"set","name":"timed","value":1}""")
        val frame = ByteArray(640 * 480) { i -> (i % 640 % 200).toByte() }
        // Once streaming, the camera sends a frame only when the frame procedure writes the gain's high byte.
        val camera = UsbBench.attach(object : ProgramCamera(0x1234) {
            override fun sent(request: Control) {
                if (request.request == 160 && request.value == 5 && listOf(176, 1, 0) in writes()) bulkIn.put(frame)
            }
        }) as ProgramCamera
        try {
            val report = dart.call(channel, "previewStart", mapOf("bin" to 1, "gain" to 300)).value as Map<*, *>
            assertEquals("${report["log"]}", "streaming", report["stage"])
            waitFor { dart.sent(channel).count { it.method == "onPreviewFrame" } >= 2 }
            assertEquals(199, sampleRows(640, 480)[199].toInt() and 255)
        } finally {
            dart.call(channel, "previewStop")
        }
        assertTrue(camera.writes().dropWhile { it != listOf(176, 1, 0) }.count { it == listOf(160, 5, 1) } >= 2)
    }
}
