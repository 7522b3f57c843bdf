package readout

import com.solriza.planitearth.ChannelSwapMode
import java.nio.ByteBuffer

/**
 * Tells from a raw 16-bit frame of a narrower sensor where its samples sit: which nibble stays
 * zero in every sample shows the byte order and whether the bits are shifted up. [layout] starts
 * as the caller's guess and keeps it when the frame doesn't settle the question.
 */
class WideReadoutDetector(val byteCount: Int, var layout: ChannelSwapMode?) {
    fun inspect(buffer: ByteBuffer) {
        val end = minOf(byteCount, buffer.limit()) and 1.inv()
        var evenBits = 0
        var oddBits = 0
        for (i in 0 until end step 2) {
            evenBits = evenBits or (buffer.get(i).toInt() and 0xff)
            oddBits = oddBits or (buffer.get(i + 1).toInt() and 0xff)
        }
        val candidates = listOf(
            ChannelSwapMode.AS_IS to (oddBits and 0xf0 == 0),
            ChannelSwapMode.SHIFT to (evenBits and 0x0f == 0),
            ChannelSwapMode.SWAP to (evenBits and 0xf0 == 0),
            ChannelSwapMode.SWAP_SHIFT to (oddBits and 0x0f == 0),
        ).filter { it.second }
        // Only one matching layout decides; an all-zero or full-range frame leaves the guess.
        if (candidates.size == 1) layout = candidates[0].first
    }
}
