/*
 * Shrinks a raw little-endian sensor frame of 8- or 16-bit samples by merging binFactor-square
 * blocks into single output pixels. The constructor reads layout options from a JSON spec and
 * rejects geometry that does not divide evenly. bin then visits each output pixel, finds its block
 * through binOffset and writes into a direct buffer kept per source buffer.
 */
package com.solriza.planitearth

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap

import org.json.JSONObject

internal class FrameBinner(
    private val spec: JSONObject,
    val outputWidth: Int,
    val outputHeight: Int,
    private val sensorWidth: Int,
    private val sensorHeight: Int,
    bits: Int,
    private val binFactor: Int,
    monochrome: Boolean
) {
    private val bytesPerPixel = bits / 8
    private val pixelBytes = sensorWidth * sensorHeight * bytesPerPixel
    val frameBytes = pixelBytes + spec.getInt("headerBytes") + spec.getInt("trailerBytes")
    val monochrome = monochrome || spec.getString("binning") == "mono"
    private val bayerEdge = spec.getString("binning") == "bayer_edge"
    private val raw8Sum = spec.getBoolean("raw8Sum")
    /**
     * One output buffer per source buffer, matched by identity, so a later bin call with the same
     * source overwrites the buffer returned before.
     */
    private val bufferCache = IdentityHashMap<ByteBuffer, ByteBuffer>()

    init {
        require(bits in listOf(8, 16) && binFactor in 1..4 &&
            outputWidth > 0 && outputHeight > 0)
        // Multiplied as Long so a large sensor cannot overflow Int before the range test.
        require(sensorWidth.toLong() * sensorHeight *
            bytesPerPixel in 8L..200_000_000L)
        require(binFactor.toLong() * outputWidth == sensorWidth.toLong() &&
            binFactor.toLong() * outputHeight == sensorHeight.toLong())
        val repair = spec.getInt("repairRows")
        require(repair == 0 || spec.getInt("headerBytes") == 0 &&
            spec.getInt("trailerBytes") == 0 &&
            bytesPerPixel * sensorWidth >= 4 &&
            sensorHeight > repair)
    }

    fun bin(source: ByteBuffer): ByteBuffer {
        require(source.limit() >= pixelBytes)
        // With no binning, the source itself is returned with its window set to the pixel area,
        // not a copy.
        if (binFactor == 1) { source.position(0); source.limit(pixelBytes);
            return source }
        val target = synchronized(bufferCache) { bufferCache.getOrPut(source) {
            ByteBuffer.allocateDirect(outputWidth * outputHeight * bytesPerPixel)
                .order(ByteOrder.LITTLE_ENDIAN) } }
        // A duplicate leaves the caller's position and limit alone, but its byte order starts
        // big-endian and must be set again.
        val input = source.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val scale = binFactor * binFactor; val sensorBytes = sensorWidth * sensorHeight
        for (y in 0 until outputHeight) for (x in 0 until outputWidth) {
            // Only the last even-aligned pair of rows or columns counts as edge: outputHeight 5 or
            // 6 both give a bound of 4.
            val edge = bayerEdge && !monochrome &&
                (y >= (outputHeight - 1 and 1.inv()) ||
                    x >= (outputWidth - 1 and 1.inv()))
            // For example, colour data with binFactor 2 and v 3 gives 2*2 + 1 = 5, so sensor rows
            // 5 and 7 are read; with bayer_edge, a non-edge pixel adds 2 and starts at 7.
            val row = binOffset(edge, y); val col = binOffset(edge, x)
            val step = if (monochrome) 1 else 2; var sum = 0; var used = 0
            for (dy in 0 until binFactor) for (dx in 0 until binFactor) {
                val column = col + dx * step
                val packed = (row + dy * step) * sensorWidth + column
                if (column < sensorWidth && packed < sensorBytes) {
                    sum += if (bytesPerPixel == 2)
                        input.getShort(packed * 2).toInt() and 0xffff
                    else input.get(packed).toInt() and 0xff
                    used++
                }
            }
            // For example, 8-bit data with binFactor 2 and samples 10, 20, 30 and 41 gives 101 / 4
            // = 25, while raw8Sum keeps the unaveraged 101.
            check(used > 0)
            // Edge blocks may be partial, so they average over the samples actually read.
            val mean =
                if (edge) sum / used * (if (bytesPerPixel == 1 && raw8Sum)
                    scale else 1) else sum / (if (bytesPerPixel == 1 && raw8Sum)
                    1 else scale)
            val out = (y * outputWidth + x) * bytesPerPixel
            if (bytesPerPixel == 2)
                target.putShort(out, minOf(mean, 0xffff).toShort())
            else target.put(out, minOf(mean, 0xff).toByte())
        }
        target.position(0); target.limit(outputWidth * outputHeight *
            bytesPerPixel)
        return target
    }

    // Maps an output coordinate to the first sensor coordinate of its block, keeping Bayer parity.
    private fun binOffset(edge: Boolean, v: Int) = if (monochrome) v *
        binFactor else (v and 1.inv()) * binFactor + (v and 1) +
            if (bayerEdge && !edge) (v and 1) * binFactor and 1.inv() else 0
}
