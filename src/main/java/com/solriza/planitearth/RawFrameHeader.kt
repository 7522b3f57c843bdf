/*
 * Describes a raw multi-frame capture and locates each frame's bytes. Example: 640x480, depth 12,
 * colour 100 gives 640*480*2*3 = 1,843,200 bytes per frame, so frame 2 starts at 178 + 3,686,400 =
 * 3,686,578.
 */
package com.solriza.planitearth

data class RawFrameHeader(
    val header: ByteArray,
    val colour: Int,
    val littleEndian: Boolean,
    val width: Int,
    val height: Int,
    val depth: Int,
    val frames: Int,
) {
    val isColour: Boolean
        get() = colour == 100 || colour == 101

    val frameSize: Int
        get() = width * height *
            (if (depth > 8) 2 else 1) *
            (if (isColour) 3 else 1)

    fun frameOffset(index: Int): Long {
        return 178L + index.toLong() * frameSize
    }

    override fun toString(): String {
        return "Header(bytes=${header.contentToString()}, colour=$colour, littleEndian=$littleEndian, " +
            "width=$width, height=$height, depth=$depth, frames=$frames)"
    }
}
