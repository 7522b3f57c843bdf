package imaging

/**
 * The quirk guard a ZWO session holds while auto exposure is on: the control sender and its kind,
 * with the stream state and the exposure in flight that readers check.
 */
class BitmapListPair(val target: Any?, val kind: Int) {
    class StreamState { @Volatile var active = false }
    class ExposureState { @Volatile var busy = false }

    val state = StreamState()
    val exposure = ExposureState()
}
