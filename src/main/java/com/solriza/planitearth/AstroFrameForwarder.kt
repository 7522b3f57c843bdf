/*
 * Snapshots recording and queue figures from the bridge's current preview session on the calling
 * thread for each frame. It then posts those figures and the frame data to the bridge's main
 * handler inside a PreviewFrameNotifier.
 */
package com.solriza.planitearth

class AstroFrameForwarder(
    private val bridge: AstroCameraBridge,
) : (ByteArray, Int, Int, Double, Int, DoubleArray, Double, IntArray) -> Unit {
    override fun invoke(
        jpeg: ByteArray,
        width: Int,
        height: Int,
        lux: Double,
        droppedFrames: Int,
        peaks: DoubleArray,
        clippedFraction: Double,
        histogram: IntArray,
    ) {
        val stats = bridge.previewSession
        val frameCount = stats?.recording?.frameCount ?: 0
        // With no session every figure falls back to 0, and recordingMaxFrames stays 0 while no
        // recording is active, even if maxFrames is set.
        val recordingMaxFrames = if (stats?.recording != null) stats.maxFrames else 0
        val queueDepth = stats?.sink?.count ?: 0
        val queueCapacity = stats?.sink?.buffers?.size ?: 0
        // The jpeg and arrays are sent later by reference, so the caller must not overwrite them
        // in the meantime.
        bridge.mainHandler.post(
            PreviewFrameNotifier(
                bridge, jpeg, width, height, lux, droppedFrames, frameCount, recordingMaxFrames,
                queueDepth, queueCapacity, peaks, clippedFraction, histogram,
            ),
        )
    }
}
