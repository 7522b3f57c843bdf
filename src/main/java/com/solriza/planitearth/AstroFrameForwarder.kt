package com.solriza.planitearth

class AstroFrameForwarder(
    private val bridge: AstroCameraBridge,
) : AstroFrameSink {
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
        // The values are read on the calling thread before posting, so each event reflects the
        // state at the time of this frame.
        val stats = bridge.previewSession
        val frameCount = stats?.sink?.frameCount ?: 0
        // Reported as 0 while no recording sink exists.
        val recordingMaxFrames = if (stats?.sink != null) stats.recordingMaxFrames else 0
        val queueDepth = stats?.nativePipeline?.queueDepth ?: 0
        val queueCapacity = stats?.nativePipeline?.slots?.size ?: 0
        // The jpeg array is sent later by reference, so the caller must not overwrite it in the
        // meantime. peaks needs at least 3 entries.
        bridge.mainHandler.post {
            bridge.eventSink?.success(
                mapOf(
                    "type" to "frame",
                    "image" to jpeg,
                    "width" to width,
                    "height" to height,
                    "lux" to lux,
                    "droppedFrames" to droppedFrames,
                    "recordingFrames" to frameCount,
                    "recordingMaxFrames" to recordingMaxFrames,
                    "queueDepth" to queueDepth,
                    "queueCapacity" to queueCapacity,
                    "redMean" to peaks[0],
                    "greenMean" to peaks[1],
                    "blueMean" to peaks[2],
                    "clippedFraction" to clippedFraction,
                    "lumaHistogram" to histogram.map { it / 65536.0 },
                ),
            )
        }
    }
}
