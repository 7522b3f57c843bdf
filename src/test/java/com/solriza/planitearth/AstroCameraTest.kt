package com.solriza.planitearth

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import storage.RecordingOutput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AstroCameraTest {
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
        // Colour id, width, height, bits per plane and the frame count patched in at the end.
        assertEquals(listOf(8, 4, 2, 8, 2), listOf(data.getInt(18), data.getInt(26), data.getInt(30), data.getInt(34), data.getInt(38)))
        assertEquals("Test camera", String(bytes, 82, 11, Charsets.US_ASCII))
        assertArrayEquals(byteArrayOf(4, 3, 2, 1, 8, 7, 6, 5, 12, 11, 10, 9, 16, 15, 14, 13), bytes.copyOfRange(178, 194))
        // Timestamps count 100 ns ticks since 0001-01-01.
        assertEquals(621_355_968_000_000_000L, data.getLong(194))
        assertEquals(621_355_968_010_000_000L, data.getLong(202))
        file.delete()
    }
}
