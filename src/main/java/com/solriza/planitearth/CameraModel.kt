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
