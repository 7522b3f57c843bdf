/*
 * Callback that completes a Flutter method-channel result: mode 0 sends image labels as
 * label/confidence maps, and any other mode sends the value as a string.
 */
package com.solriza.planitearth

import com.google.mlkit.vision.label.ImageLabel
import io.flutter.plugin.common.MethodChannel

class ResultHandler(
    val mode: Int,
    val result: MethodChannel.Result
) : (Any?) -> Unit {
    override fun invoke(p1: Any?): Unit = when (mode) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val classifications = p1 as List<ImageLabel>
            // Confidence is widened to Double before being sent over the channel.
            result.success(classifications.map { mapOf("label" to it.text, "confidence" to it.confidence.toDouble()) })
        }
        else -> {
            val modelPath = p1 as String
            result.success(modelPath)
        }
    }

}
