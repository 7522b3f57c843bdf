package com.solriza.planitearth

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import storage.RecordingOutput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AstroCameraTest {
    companion object {
        /** A parameter_program_v1 profile whose validate procedure is the given one. */
        fun profile(validate: String, extra: String = "", product: Int = 5678) = JSONObject(
            """{"schema":5,"driverKind":"parameter_program_v1","vendor":1234,"product":$product,"revision":1,
            "endpoint":129,"packetStream":false,"model":"Test 640",
            "sensor":{"width":640,"height":480,"bits":12,"pixelUm":2.9,"serColorId":0},
            "capabilities":{"minExposureUs":32,"maxExposureUs":2000000000,"maxGain":400,"maxOffset":80,
              "initialOffset":10,"offset":true,"monoBin":false,"positionable":false,"windowable":false,
              "tunableLink":false,"frameLimit":false,"hostFrameLimit":false,"cooled":false,
              "bins":[1,2],"hardwareBins":[],"depths":[8],"raw16Bins":[],"widthBlocksByBin":{"1":8,"2":8},
              "bandwidthChoices":[100],"bandwidthDepths":[8]},
            "pixels":{"marker":"header_trailer","binning":"mono","colorOutput":"zwo","headerBytes":0,
              "trailerBytes":0,"repairRows":0,"raw8Sum":false},
            "evidence":{"level":"hardware","sdkSha256":"${"0".repeat(64)}"},
            "program":{"version":1,"constants":{"timeout":1500},"procedures":{
              "validate":$validate,
              "initialize":[],"configure":[],"apply":[],"start":[],"stop":[],"abort":[],"restart":[],
              "frame":[{"op":"word","request":160,"bytes":2,"register":4,"value":{"get":"gain"}}]$extra}}}"""
        )

        val geometry = """
            {"op":"require","condition":{"op":"le","args":[{"get":"bin"},2]}},
            {"op":"set","name":"wireWidth","value":{"op":"mul","args":[{"get":"width"},{"get":"bin"}]}},
            {"op":"set","name":"wireHeight","value":{"op":"mul","args":[{"get":"height"},{"get":"bin"}]}},
            {"op":"set","name":"timeoutMs","value":{"get":"c.timeout"}},
            {"op":"set","name":"outputMonochrome","value":1}"""
    }

    // A 4x4 RGGB mosaic whose red, green and blue sites hold 200, 100 and 50.
    private fun rggbFrame(): ByteBuffer {
        val bytes = ByteArray(16) { index ->
            val x = index % 4
            val y = index / 4
            when {
                x % 2 == 0 && y % 2 == 0 -> 200
                x % 2 == 1 && y % 2 == 1 -> 50
                else -> 100
            }.toByte()
        }
        return ByteBuffer.wrap(bytes)
    }

    private fun pixel(out: ByteArray, index: Int) =
        listOf(out[index * 3].toInt() and 255, out[index * 3 + 1].toInt() and 255, out[index * 3 + 2].toInt() and 255)

    @Test
    fun bayerConversionPutsThePatternCellInRed() {
        for ((interpolate, edgeAware) in listOf(false to false, true to false, true to true)) {
            val converter = BayerConverter(PixelFormat.RGB24, 4, 4, 8, interpolate, edgeAware)
            val out = ByteArray(converter.outputSize)
            converter.convert(rggbFrame(), out)
            assertEquals("interpolate=$interpolate edgeAware=$edgeAware", listOf(200, 100, 50), pixel(out, 0))
        }
        // Luma weighs red 0.299, green 0.587 and blue 0.114, on every path.
        for ((interpolate, edgeAware) in listOf(false to false, true to false)) {
            val mono = BayerConverter(PixelFormat.MONO8, 4, 4, 8, interpolate, edgeAware)
            val out = ByteArray(mono.outputSize)
            mono.convert(rggbFrame(), out)
            assertEquals(124, out[out.size - 1].toInt() and 255)
        }
        // A BGGR camera (11) has its blue sample in the pattern cell.
        val bggr = BayerConverter(PixelFormat.RGB24, 4, 4, 11, true, true)
        val out = ByteArray(bggr.outputSize)
        bggr.convert(rggbFrame(), out)
        assertArrayEquals(intArrayOf(50, 100, 200), pixel(out, 0).toIntArray())
        // The edge-aware path needs even sizes, so a 5x5 frame is binned to 2x2 instead.
        val odd = BayerConverter(PixelFormat.RGB24, 5, 5, 8, false, true)
        val binned = ByteArray(odd.outputSize)
        odd.convert(ByteBuffer.wrap(ByteArray(25) { if (it % 5 % 2 == 0 && it / 5 % 2 == 0) 200.toByte() else 100 }), binned)
        assertEquals(listOf(12, 200), listOf(binned.size, pixel(binned, 0)[0]))
    }

    @Test
    fun serRecordingsCarryTheirHeaderFramesAndTimestamps() {
        val file = File.createTempFile("astro", ".ser")
        val output = RecordingOutput(file.path, FileOutputStream(file), null, null)
        // A 4x2 colour (RGGB) recording, 8 bits, mirrored left to right.
        val writer = RecordingWriter(output, 4, 2, 1, 8, 8, "Test camera", 1)
        writer.writeFrame(0L, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))
        writer.writeFrame(1000L, ByteBuffer.wrap(byteArrayOf(9, 10, 11, 12, 13, 14, 15, 16)))
        assertEquals(2, writer.finish())
        val bytes = file.readBytes()
        assertEquals(178 + 2 * 8 + 2 * 8, bytes.size)
        val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("LUCAM-RECORDER", String(bytes, 0, 14, Charsets.US_ASCII))
        // Colour id (the mirrored RGGB cells read GRBG, 9), width, height, bits per plane and the
        // frame count patched in at the end.
        assertEquals(listOf(9, 4, 2, 8, 2), listOf(data.getInt(18), data.getInt(26), data.getInt(30), data.getInt(34), data.getInt(38)))
        assertEquals("Test camera", String(bytes, 82, 11, Charsets.US_ASCII))
        assertArrayEquals(byteArrayOf(4, 3, 2, 1, 8, 7, 6, 5, 12, 11, 10, 9, 16, 15, 14, 13), bytes.copyOfRange(178, 194))
        // Timestamps count 100 ns ticks since 0001-01-01.
        assertEquals(621_355_968_000_000_000L, data.getLong(194))
        assertEquals(621_355_968_010_000_000L, data.getLong(202))
        file.delete()
    }

    // Whether the profile is refused for one of its advertised modes.
    private fun rejects(json: JSONObject): Boolean =
        runCatching { CameraProfile(json).validateModes() }.isFailure

    @Test
    fun parameterProgramProfilesAreValidatedForEveryAdvertisedMode() {
        // The program reports a software bin equal to the requested bin, so every mode's wire
        // geometry matches the binned output.
        val good = profile("""[$geometry,{"op":"set","name":"softwareBin","value":{"get":"bin"}}]""")
        ProtocolValidator.validateProgramShape(good.getJSONObject("program"))
        CameraProfile(good).validateModes()
        // A fixed software bin leaves bin 2's 640-pixel wire rows unable to give 320 pixels.
        assertTrue(rejects(profile("""[$geometry,{"op":"set","name":"softwareBin","value":1}]""")))
        // A validate program that refuses an advertised mode rejects the profile.
        assertTrue(rejects(profile("""[$geometry,{"op":"set","name":"softwareBin","value":{"get":"bin"}},
            {"op":"require","condition":{"op":"lt","args":[{"get":"bin"},2]}}]""")))
        // Validation may only compute: a USB step reached through a call is refused.
        assertTrue(rejects(profile("""[$geometry,{"op":"set","name":"softwareBin","value":{"get":"bin"}},
            {"op":"call","procedure":"frame"}]""")))
        // The program's shape is checked first: unknown operators and undefined constants fail.
        for (bad in listOf(
            """[{"op":"set","name":"x","value":{"op":"cube","args":[2]}}]""",
            """[{"op":"set","name":"x","value":{"get":"c.missing"}}]""",
            """[{"op":"set","name":"c.x","value":1}]""",
        )) {
            try {
                ProtocolValidator.validateProgramShape(profile(bad).getJSONObject("program"))
                fail(bad)
            } catch (expected: Exception) {
            }
        }
    }

    @Test
    fun parameterProgramsWriteRegistersAndStopAfterAFailure() {
        val sent = ArrayList<List<Int>>()
        var status = 0
        val usb = ControlTransfer { type, request, value, index, _, _, _ ->
            sent += listOf(type, request, value, index)
            status
        }
        val program = profile("""[$geometry]""").getJSONObject("program")
        val runner = ProtocolRunner(program, usb)
        // A 2-byte word goes low byte first to consecutive registers.
        assertEquals(null, runner.runProcedure("frame", mapOf("gain" to 0x1234.toDouble())))
        assertEquals(listOf(listOf(0x40, 160, 4, 0x34), listOf(0x40, 160, 5, 0x12)), sent)
        // Values outside the word's width and failed transfers end the run.
        assertTrue(ProtocolRunner(program, usb).runProcedure("frame", mapOf("gain" to 70000.0)) != null)
        status = -1
        assertEquals("protocol word write failed", runner.runProcedure("frame", mapOf("gain" to 1.0)))
        // After a failure only stop and abort may run until the camera is restarted.
        status = 0
        assertEquals("protocol restart required", runner.runProcedure("frame", mapOf("gain" to 1.0)))
        assertEquals(null, runner.runProcedure("stop"))
    }
}
