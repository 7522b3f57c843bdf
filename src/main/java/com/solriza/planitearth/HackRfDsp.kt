package com.solriza.planitearth

import java.nio.ByteBuffer

/**
 * The native HackRF sample converter: turns 8 MHz signed I/Q blocks into 2 MHz magnitudes.
 * Without its library create() answers 0, which its caller reports as unavailable.
 */
object HackRfDsp {
    private val loaded = runCatching { System.loadLibrary("hackrf_dsp") }.isSuccess

    @JvmStatic
    fun create(): Long = if (loaded) nativeCreate() else 0L

    @JvmStatic
    private external fun nativeCreate(): Long

    /** Converts count bytes of buffer into out and returns the magnitudes written, or < 0. */
    @JvmStatic
    external fun process(handle: Long, buffer: ByteBuffer, count: Int, out: IntArray): Int

    @JvmStatic
    external fun destroy(handle: Long)
}
