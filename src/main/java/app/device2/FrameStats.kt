package app.device2

/** Measurements of a frame handed on with its preview picture. */
class FrameStats(
    val samples: DoubleArray?,
    val average: Double,
    val histogram: IntArray,
)
