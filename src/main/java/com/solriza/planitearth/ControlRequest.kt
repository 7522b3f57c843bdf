package com.solriza.planitearth

/**
 * One USB control request as a setup sequence records it: request type, request, value, index and
 * data length. A plain command is a vendor OUT request without data.
 */
data class ControlRequest(
    val requestType: Int,
    val request: Int,
    val value: Int,
    val index: Int,
    val length: Int,
) {
    constructor(request: Int, value: Int, index: Int) : this(0x40, request, value, index, 0)
}
