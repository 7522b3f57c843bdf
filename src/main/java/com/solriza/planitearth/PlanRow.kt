package com.solriza.planitearth

/** A widget row that shows one plan, highlighted when selected, with its height as value. */
class PlanRow(val plan: PlanItem, val selected: Boolean, private val height: Float) : FloatProvider() {
    override fun getValue(): Float = height
}
