package com.solriza.planitearth

/** Size and format of the frames the running preview delivers, as a recording describes them. */
data class PreviewInfo(
    val width: Int,
    val instrument: String,
    val height: Int,
    val bytesPerPixel: Int,
    val bitsPerPlane: Int,
    val colorId: Int,
)
