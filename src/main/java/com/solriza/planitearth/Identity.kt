package com.solriza.planitearth

/** USB device identity: vendor and product ids plus the serial, if any. */
data class Identity(
    val vendor: Int,
    val product: Int,
    val serial: String?,
)
