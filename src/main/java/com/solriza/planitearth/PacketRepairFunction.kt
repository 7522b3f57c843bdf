/*
 * Checks that a buffer holds a whole number of sensor rows framed by fixed marker words, and only
 * then copies bytes to overwrite its first and last four.
 */
package com.solriza.planitearth

import java.nio.ByteBuffer

class PacketRepairFunction(val width: Int, val bitDepth: Int) : (ByteBuffer, Int) -> Boolean {
    override operator fun invoke(buffer: ByteBuffer, length: Int): Boolean {
        // The && chain short-circuits, so the marker reads happen only after length has been
        // checked against the buffer limit.
        val valid = !buffer.isReadOnly &&
            width > 0 && (bitDepth == 8 || bitDepth == 16) &&
            width.toLong() * (bitDepth / 8) in 4L..Int.MAX_VALUE.toLong() &&
            (width.toLong() * (bitDepth / 8)) % 4 == 0L &&
            length.toLong() >= 2 * (width.toLong() * (bitDepth / 8)) &&
            length.toLong() % (width.toLong() * (bitDepth / 8)) == 0L &&
            length >= 8 && length % 2 == 0 && length <= buffer.limit() &&
            // Start and end marker words, with matching words just inside them.
            readWord(0, buffer) == 23166 &&
            readWord(length - 2, buffer) == 15600 &&
            readWord(2, buffer) == readWord(length - 4, buffer)
        // An invalid buffer is left untouched and false is returned.
        if (valid) {
            // Overwrite the first and last four bytes with the four bytes one row
            // further in from each end.
            val rowBytes = width.toLong() * (bitDepth / 8)
            val head = rowBytes.toInt()
            for (i in 0 until 4) buffer.put(i, buffer.get(head + i))
            val tail = length - 4
            // For example, width 640 at 16 bits gives 1280-byte rows; with length 2560, bytes 0 to
            // 3 come from 1280 to 1283, and bytes 2556 to 2559 come from 1276 to 1279.
            for (i in 0 until 4) buffer.put(tail + i, buffer.get(length - head - 4 + i))
        }
        return valid
    }

    // A little-endian unsigned 16-bit word at index.
    private fun readWord(index: Int, buffer: ByteBuffer): Int =
        (buffer.get(index).toInt() and 0xFF) or ((buffer.get(index + 1).toInt() and 0xFF) shl 8)
}
