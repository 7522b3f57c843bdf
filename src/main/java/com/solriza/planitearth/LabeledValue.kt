package com.solriza.planitearth

/** A widget row that shows a day label, with its height as value. */
class LabeledValue(val label: String, private val height: Float) : FloatProvider() {
    override fun getValue(): Float = height
}
