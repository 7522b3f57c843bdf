package app.device2

import com.solriza.planitearth.FloatProvider

/** A row holding a label and its value. */
class LabeledValue(val label: String, private val value: Float) : FloatProvider() {
    override fun getValue() = value
}
