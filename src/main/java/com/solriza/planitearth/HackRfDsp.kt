package com.solriza.planitearth

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt

/**
 * The HackRF sample converter: turns 8 MHz signed I/Q blocks into 2 MHz magnitudes. Each handle
 * keeps the partial group of up to three samples that a block leaves for the next one.
 */
object HackRfDsp {
    private class State {
        var i = 0
        var q = 0
        var samples = 0
    }

    private val nextHandle = AtomicLong()
    private val states = ConcurrentHashMap<Long, State>()

    @JvmStatic
    fun create(): Long = nextHandle.incrementAndGet().also { states[it] = State() }

    /**
     * Converts bytes 0 until count of buffer (read by index, whatever its position) into out and
     * returns the magnitudes written, or -1 for an unknown handle or a block that doesn't fit.
     */
    @JvmStatic
    fun process(handle: Long, buffer: ByteBuffer, count: Int, out: IntArray): Int {
        val s = states[handle] ?: return -1
        if (count < 0 || count > buffer.limit() || (s.samples + count / 2) / 4 > out.size) return -1
        var written = 0
        for (k in 0 until count / 2) {
            s.i += buffer.get(2 * k); s.q += buffer.get(2 * k + 1)
            if (++s.samples == 4) {
                // Sums of four samples: 90 is ModeSDecoder.feed's 360 for one sample, so full scale
                // (about 180) becomes about 65000 here too.
                out[written++] = (sqrt((s.i * s.i + s.q * s.q).toDouble()) * 90.0).toInt()
                s.i = 0; s.q = 0; s.samples = 0
            }
        }
        return written
    }

    @JvmStatic
    fun destroy(handle: Long) {
        states.remove(handle)
    }
}
