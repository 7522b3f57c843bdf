package capture

/**
 * What opening a camera stream gave: the open session (null when a step failed), the stage the
 * opening reached, and the frame size.
 */
class CaptureResult<T>(@JvmField val target: T?, val stage: String, val width: Int, val height: Int) {
    val session: T? get() = target
}
