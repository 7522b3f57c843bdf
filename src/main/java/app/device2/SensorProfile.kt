package app.device2

/** One sensor model's profile: geometry, timing and setup payloads. */
class SensorProfile(
    val modelId: Int,
    val name: String,
    val width: Int,
    val height: Int,
    val pixelSize: Double,
    val frameTimeNanos: Long,
    val readModes: IntArray,
    val offsets: IntArray,
    /** Setup payload bytes; empty when the model has none. */
    val setupData: ByteArray = ByteArray(0),
    val setupWideData: ByteArray = ByteArray(0),
    val mode: Int = 1,
    val serColorId: Int = 0,
    val timing: Int = 25000,
    val scale: Double = 0.0,
    val offsetValue: Double = 1.0,
    val exposure: Exposure? = null,
    val window: Window2? = null,
    val gainSpec: GainSpec? = null,
    val readDelay: Int = 500,
    val maxGain: Int,
    val padding: Int = 16,
) {
    /**
     * Bit depth is always 12 here. Colour is true exactly when serColorId is nonzero, and
     * serColorId is also passed on unchanged.
     */
    fun toSettings() = CameraInfo(name, width, height, 12, pixelSize, serColorId != 0,
        setupTable = true, serColorId, timing, maxGain = maxGain)
}
