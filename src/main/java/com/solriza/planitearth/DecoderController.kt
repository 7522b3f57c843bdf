/*
 * Holds an activity, a sample sink, a worker thread and volatile status fields; stopWorker clears
 * running, then waits at most 1.5 s for the worker to end.
 */
package com.solriza.planitearth

import android.app.Activity

class DecoderController(@JvmField val activity: Activity, @JvmField val sampleSink: ModeSDecoder) {
    @Volatile @JvmField var running = false
    @Volatile @JvmField var lastStatus: String? = null
    @Volatile @JvmField var lastError: String? = null
    @JvmField var worker: Thread? = null

    fun stopWorker() {
        running = false
        try {
            worker?.join(1500)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

}
