package com.solriza.planitearth

import android.app.Activity

internal class DecoderController(private val activity: Activity, private val decoder: ModeSDecoder) {
    @Volatile private var running = false
    @Volatile private var lastStatus: String? = null
    @Volatile private var lastError: String? = null
    private var worker: Thread? = null

    fun stopWorker() {
        running = false
        try {
            // Waits at most 1.5 s for the worker. The interrupt flag is restored if the wait is
            // interrupted.
            worker?.join(1500)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

}
