package com.solriza.planitearth

data class CameraModel(
    val name: String, val maxWidth: Int, val maxHeight: Int, val bitDepth: Int,
    val pixelSizeUm: Double, val isColor: Boolean, val hasAdvancedFeatures: Boolean,
    val bayerId: Int = 0, val maxGain: Int = 0, val maxOffset: Int = 0,
    val adjustableOffset: Boolean = false, val initialOffset: Int = 30, val minGain: Int = 0,
) {
    override fun toString(): String =
        "Model(name=$name, maxWidth=$maxWidth, maxHeight=$maxHeight, bitDepth=$bitDepth, pixelSizeUm=$pixelSizeUm" +
            ", isColor=$isColor, hasAdvancedFeatures=$hasAdvancedFeatures" + "" + "$bayerId, maxGain=$maxGain, maxOffset=$maxOffset" +
            ", adjustableOffset=$adjustableOffset, initialOffset=$initialOffset, minGain=$minGain)"
}

/**
 * Holds one QHY camera model's fixed description, with the gain limit defaulting to 240 and the
 * gain curve taken from the sensor's gain encoding unless one is given.
 */
class Model(
    val productId: Int, val chargePumpId: Int, val name: String,
    val width: Int, val height: Int, val scale: Double,
    val bayer: Int, val serial: Int?, val revision: Int, val firmware: String,
    val profile: Pair<String, Int>? = null,
    val gainLimit: Int = 240,
    val sensor: GainProfile = GainProfile.STANDARD,
    val mode: DeviceSpec? = null,
    val monochromeName: String? = null,
    val gainCurve: List<GainSegment> = sensor.segments,
)
