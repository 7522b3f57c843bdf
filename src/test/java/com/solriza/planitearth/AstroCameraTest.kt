package com.solriza.planitearth

import java.nio.ByteBuffer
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
}
