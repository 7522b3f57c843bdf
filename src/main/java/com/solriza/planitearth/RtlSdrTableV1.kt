package com.solriza.planitearth

/** The ToupTek G3M715C's 16-bit setup steps and their payload bytes; none ships with the app. */
object RtlSdrTableV1 {
    @JvmField
    val opTable = IntArray(0)
    @JvmField
    val initBytes = ByteArray(0)
}
