package com.solriza.planitearth

/** One step of a Player One gain table: from [limit] on, the conversion tier, the value range and the base level. */
class ThresholdEntry(val limit: Int, val tier: Int, val minValue: Int, val maxValue: Int, val baseLevel: Int)
