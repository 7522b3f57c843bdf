/*
 * Holds one camera model's fixed description, with the gain limit defaulting to 240 and the gain
 * curve taken from the gain encoding unless one is given.
 */
package com.solriza.planitearth

class CameraModel(
    val width: Int, val height: Int, val name: String,
    val depth: Int, val offset: Int, val scale: Double,
    val stride: Int, val serial: Int?, val revision: Int, val firmware: String,
    val catalogueKey: Pair<*, *>? = null,
    val limit: Int = 240,
    val gainEncoding: GainEncoding = GainEncoding.STANDARD,
    val profile: ModelProfile? = null,
    val modelKey: String? = null,
    val gainCurve: List<*> = gainEncoding.defaultGainCurve(),
)
