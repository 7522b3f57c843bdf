/*
 * Immutable pair of a possibly null stream session and a stage string.
 */
package com.solriza.planitearth

data class Outcome2(
    val session: UsbStreamSession?,
    val stage: String
)
