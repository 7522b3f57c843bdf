package com.solriza.planitearth

/** The ToupTek G3M715C's 8-bit setup steps and their payload bytes; none ships with the app. */
object RtlSdrTableV2 {
    @JvmField
    val opTable = IntArray(0)
    @JvmField
    val initBytes = ByteArray(0)
}
