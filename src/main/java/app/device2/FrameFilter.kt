/*
 * Downsamples a raw sensor frame held in a ByteBuffer by an integer bin factor. Monochrome frames
 * bin adjacent samples, while color frames bin same-color samples two apart so the Bayer pattern
 * survives. The constructor checks sizes against the JSON pixel spec. binFrame then maps each
 * output cell to a source origin through sourceIndex and averages or sums that block. Outputs are
 * cached per source buffer object, so repeated calls with the same source overwrite the same
 * output.
 */
package app.device2

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap

import org.json.JSONObject

class FrameFilter(
    val spec: JSONObject,
    val outWidth: Int,
    val outHeight: Int,
    val srcWidth: Int,
    val srcHeight: Int,
    bitDepth: Int,
    val binFactor: Int,
    requestedMonochrome: Boolean,
) {
    val bytesPerSample = bitDepth / 8
    val pixelBytes = srcWidth * srcHeight * bytesPerSample
    /**
     * Header and trailer bytes from the spec are added around the pixel payload; binFrame reads
     * only pixelBytes from offset zero.
     */
    val frameBytes = pixelBytes + spec.getInt("headerBytes") + spec.getInt("trailerBytes")
    /**
     * A spec whose binning is "mono" forces monochrome whatever the caller requested.
     */
    val monochrome = requestedMonochrome || spec.getString("binning") == "mono"
    val bayerEdge = spec.getString("binning") == "bayer_edge"
    val raw8Sum = spec.getBoolean("raw8Sum")
    /**
     * Keyed by reference, not content, so each distinct source ByteBuffer object gets its own
     * output buffer.
     */
    val buffers = IdentityHashMap<ByteBuffer, ByteBuffer>()

    /**
     * Mono origin is index * bin. Color keeps the parity, e.g. bin 2 without bayer_edge maps index
     * 3 to 2 * 2 + 1 = 5. For bayer_edge non-edge cells, (index & 1) * bin rounded down to even is
     * added, so bin 3 maps index 1 to 0 + 1 + 2 = 3.
     */
    fun sourceIndex(edge: Boolean, index: Int): Int {
        return if (monochrome) index * binFactor else (index and -2) * binFactor +
            (index and 1) +
            if (bayerEdge && !edge) ((index and 1) * binFactor) and -2 else 0
    }

    init {
        // Allows only 8- or 16-bit depth and bins 1 to 4. The source must be 8 to 200,000,000
        // bytes and exactly bin times the output in each dimension. The products are computed in
        // Long so they cannot overflow Int.
        require(bitDepth in setOf(8, 16) && binFactor in 1..4 && outWidth > 0 && outHeight > 0)
        require(srcWidth.toLong() * srcHeight * bytesPerSample in 8L..<200_000_001)
        require(binFactor.toLong() * outWidth == srcWidth.toLong() && binFactor.toLong() * outHeight == srcHeight.toLong())
        val repairRows = spec.getInt("repairRows")
        val header = spec.getInt("headerBytes")
        val trailer = spec.getInt("trailerBytes")
        // Nonzero repairRows requires no header or trailer, a row of at least four bytes and more
        // rows than repairRows.
        require(repairRows == 0 || header == 0 && trailer == 0 &&
            bytesPerSample * srcWidth >= 4 && srcHeight > repairRows)
    }

    /**
     * Bins [source] by [binFactor]: each output cell is the mean of its block, or its sum for
     * 8-bit data with raw8Sum. Bayer-edge cells use the mean of the samples inside the frame.
     * Returns [source] itself when no binning is needed; otherwise a buffer reused per source.
     */
    fun binFrame(source: ByteBuffer): ByteBuffer {
        require(source.limit() >= pixelBytes)
        // With bin 1 the caller's own buffer is returned, with its position and limit reset to the
        // pixel payload.
        if (binFactor == 1) return source.apply { position(0); limit(pixelBytes) }
        val output = synchronized(buffers) {
            buffers.getOrPut(source) {
                ByteBuffer.allocateDirect(outWidth * outHeight * bytesPerSample)
                    .order(ByteOrder.LITTLE_ENDIAN)
            }
        }
        // The little-endian duplicate lets absolute reads run without changing the caller's
        // position or byte order.
        val src = source.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val binned = binFactor * binFactor
        val srcPixels = srcWidth * srcHeight
        for (y in 0 until outHeight) for (x in 0 until outWidth) {
            // Bayer-edge cells lie on the last even row or column of the output.
            val edge = bayerEdge && !monochrome &&
                (y >= (outHeight - 1) and -2 || x >= (outWidth - 1) and -2)
            val sampleY = sourceIndex(edge, y)
            val sampleX = sourceIndex(edge, x)
            var sum = 0
            var count = 0
            for (dy in 0 until binFactor) for (dx in 0 until binFactor) {
                val column = sampleX + dx * if (monochrome) 1 else 2
                val index = (sampleY + dy * if (monochrome) 1 else 2) * srcWidth + column
                // Samples past the right edge or the last source row are skipped and not counted.
                if (column < srcWidth && index < srcPixels) {
                    sum += if (bytesPerSample == 2) src.getShort(index * 2).toInt() and 0xffff
                    else src.get(index).toInt() and 0xff
                    count++
                }
            }
            check(count > 0)
            // Normal cells divide by bin squared, or keep the raw sum for 8-bit raw8Sum. Edge
            // cells average only the counted samples and, for raw8Sum, scale back up: bin 2 with 3
            // samples summing 300 gives 100, then 400, stored as 255.
            val value = if (!edge) sum / if (bytesPerSample == 1 && raw8Sum) 1 else binned
                else sum / count * if (bytesPerSample == 1 && raw8Sum) binned else 1
            val offset = (y * outWidth + x) * bytesPerSample
            // Values are clamped to the unsigned maximum of the sample size and written
            // little-endian at an absolute offset.
            if (bytesPerSample == 2) output.putShort(offset, minOf(value, 65535).toShort())
            else output.put(offset, minOf(value, 255).toByte())
        }
        // Position and limit are reset for the caller, and the same buffer is returned again on
        // later calls with this source.
        return output.apply { position(0); limit(outWidth * outHeight * bytesPerSample) }
    }
}
