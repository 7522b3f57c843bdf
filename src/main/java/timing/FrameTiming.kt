package timing

/** A ToupTek frame timing: the mode, the frame length in lines and the exposure (SHR0) lines. */
class FrameTiming(@JvmField val mode: Int, @JvmField val frameLength: Long, @JvmField val exposureLines: Long)
