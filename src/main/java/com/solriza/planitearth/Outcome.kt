/*
 * Pairs a possibly absent CameraSession with a stage name string.
 */
package com.solriza.planitearth

data class Outcome(val session: CameraSession?, val stage: String)
