/*
 * Bundles an optional value array, a mean and integer histogram counts.
 */
package com.solriza.planitearth

class HistogramResult(
	val values: DoubleArray?,
	val mean: Double,
	val histogram: IntArray,
)
