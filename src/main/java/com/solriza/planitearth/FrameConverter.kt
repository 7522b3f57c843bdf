package com.solriza.planitearth

/** Crops and optionally bins frames to the output size, reusing one output buffer per input buffer. */
class FrameConverter(
    val srcW: Int,
    srcH: Int,
    val pixelBytes: Int,
    val bin: Int,
    maxW: Int,
    maxH: Int,
    rawX: Int,
    rawY: Int,
    val evenAligned: Boolean,
    val signedClamp: Boolean
) {
    /**
     * Width is rounded down to a multiple of 4 and height to a multiple of 2; a max of 0 or less
     * means no limit. srcW 1030 with bin 2 gives 515, then 512.
     */
    val outW = ((if (maxW > 0) minOf(maxW, srcW / bin) else srcW / bin) / 4) * 4
    val outH = ((if (maxH > 0) minOf(maxH, srcH / bin) else srcH / bin) / 2) * 2
    /**
     * A negative value centres the crop, otherwise it is clamped into the binned frame;
     * evenAligned forces an even start. The result is in source pixels: (515 - 512) / 2 = 1, then
     * 0, then 0.
     */
    val cropX = (if (rawX >= 0) rawX.coerceIn(0, srcW / bin - outW) else (srcW / bin - outW) / 2)
        .let { if (evenAligned) it and -2 else it } * bin
    val cropY = (if (rawY >= 0) rawY.coerceIn(0, srcH / bin - outH) else (srcH / bin - outH) / 2)
        .let { if (evenAligned) it and -2 else it } * bin
    // Without binning or cropping the input buffer is returned as is.
    val passThrough = bin == 1 && outW == srcW && outH == srcH
    // One output buffer per input buffer (by identity), so no per-frame allocations.
    val scratch = java.util.IdentityHashMap<java.nio.ByteBuffer, java.nio.ByteBuffer>()
    fun convert(srcNative: java.nio.ByteBuffer): java.nio.ByteBuffer {
        if (passThrough) return srcNative
        val dst = synchronized(scratch) {
            scratch.getOrPut(srcNative) { java.nio.ByteBuffer.allocateDirect(outW * outH * pixelBytes)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN) }
        }
        if (bin == 1) {
            val rowLen = outW * pixelBytes
            val src = srcNative.duplicate()
            for (y in 0 until outH) {
                val srcOff = ((cropY + y) * srcW + cropX) * pixelBytes
                // The limit makes put copy exactly one row.
                src.limit(srcOff + rowLen)
                src.position(srcOff)
                dst.position(y * rowLen)
                dst.put(src)
                src.limit(src.capacity())
            }
        } else {
            val src = srcNative.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN)
            val is16 = pixelBytes == 2
            val area = bin * bin
            // Bayer data: a step of 2 keeps each output pixel on one colour of the 2x2 pattern
            val step = if (evenAligned) 2 else 1
            for (y in 0 until outH) {
                // With bin 2, output rows 0..3 read source rows 0, 1, 4, 5, and row 0 sums rows 0
                // and 2, so the Bayer colour is kept.
                val sy = cropY + if (evenAligned) (y / 2) * 2 * bin + (y and 1) else y * bin
                for (x in 0 until outW) {
                    val sx = cropX + if (evenAligned) (x / 2) * 2 * bin + (x and 1) else x * bin
                    var acc = 0
                    for (j in 0 until bin) {
                        val rowBase = (sy + j * step) * srcW
                        for (i in 0 until bin) {
                            val o = (rowBase + sx + i * step) * pixelBytes
                            acc += if (is16) src.getShort(o).toInt() and 0xFFFF
                                   else src.get(o).toInt() and 0xFF
                        }
                    }
                    // With signedClamp, 8-bit samples are summed and clamped to 255 instead of averaged.
                    val value = if (!is16 && signedClamp) {
                        if (acc > 255) 255 else acc
                    } else acc / area
                    val o = (y * outW + x) * pixelBytes
                    if (is16) dst.putShort(o, value.toShort()) else dst.put(o, value.toByte())
                }
            }
        }
        // Only the position is reset; the limit stays at capacity.
        dst.position(0)
        return dst
    }
}
