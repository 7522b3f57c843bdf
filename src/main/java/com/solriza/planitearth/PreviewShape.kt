package com.solriza.planitearth

/** Shape of a preview frame plus the instrument it came from. */
data class PreviewShape(
    val width: Int,
    val height: Int,
    val bytesPerPixel: Int,
    val bitsPerPlane: Int,
    val colorId: Int,
    val instrument: String,
)
