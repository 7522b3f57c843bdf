package com.solriza.planitearth

/**
 * One plan of the widget's schedule: group is its local day key (yyyy-MM-dd) and details the day's
 * display text; rating is the number of stars.
 */
class PlanItem(
    @JvmField val sid: String,
    @JvmField val timestamp: Long,
    @JvmField val group: String,
    @JvmField val name: String,
    @JvmField val summary: String,
    @JvmField val details: String,
    @JvmField val rating: Int,
    @JvmField val hasReminder: Boolean,
)
