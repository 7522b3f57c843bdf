/*
 * Acts as a two-argument callback whose behaviour is chosen by kind. Kind 0 passes a capture event
 * map to the UvcDeviceManager only when it comes from that manager's current capture, so events
 * from a replaced capture are dropped. Any other kind feeds a block of magnitudes into the
 * decoder's sample sink and updates its counters and statistics under the sink's lock, then scans
 * for preambles.
 */
package com.solriza.planitearth

import kotlin.math.max
import kotlin.math.min

/**
 * İki türlü geri çağırma: tür 0 yakalama olaylarını yalnız etkin yakalamadan iletir;
 * diğer tür örnek bloklarını çözücüye ekler.
 */
class SampleCallback(
    private val target: Any, private val kind: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            0 -> {
                val controller = target as UvcDeviceManager
                val capture = first as DirectUvcCapture
                @Suppress("UNCHECKED_CAST")
                val event = second as Map<String, Any?>
                // Yalnız etkin yakalamadan gelen olaylar iletilir.
                if (capture === controller.capture) {
                    controller.callbacks(event)
                }
            }
            else -> {
                val c = target as DecoderController
                val d = c.sampleSink
                val s = first as IntArray
                val count = second as Int
                // Çözücü durumu kilit altında güncellenir.
                synchronized(d) {
                    // A count larger than the array throws before any sink state changes.
                    require(count in 0..s.size)
                    d.chunkCount += 1
                    // Each sample counts as two bytes, so a count of 512 adds 1024.
                    d.totalBytes += count.toLong() * 2
                    var mn = Int.MAX_VALUE; var mx = 0; var sum = 0L
                    for (i in 0 until count) {
                        val m = s[i]
                        d.magnitudes += m
                        mn = min(mn, m); mx = max(mx, m); sum += m
                    }
                    // An empty block leaves the previous min, max and mean in place, which avoids
                    // storing Int.MAX_VALUE and dividing by zero.
                    if (count > 0) {
                        d.minMagnitude = mn; d.maxMagnitude = mx; d.meanMagnitude = sum.toDouble() / count
                    }
                    d.scanPreambles()
                }
            }
        }
    }
}
