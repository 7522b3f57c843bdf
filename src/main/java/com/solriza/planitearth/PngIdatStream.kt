/*
 * Splits every byte written to it into PNG IDAT chunks of at most 65536 data bytes on the
 * underlying file stream; both write overloads fill the shared buffer, and writeIdatChunk empties
 * it when full and on flush or close.
 */
package com.solriza.planitearth

import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Streams PNG IDAT chunks directly to the output file.
 */
class PngIdatStream(val out: FileOutputStream) : OutputStream() {
    // Bytes collect here and are written as one IDAT chunk when the buffer is full or on flush/close.
    val buffer = ByteArray(65536)

    var count = 0

    /**
     * Writes the big-endian length, the type, the data, then a CRC32 over type and data, as a PNG
     * chunk needs; an empty buffer writes nothing.
     */
    fun writeIdatChunk() {
        if (count == 0) return
        val data = buffer.copyOf(count)
        val len = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(data.size).array()
        out.write(len)
        val type = "IDAT".toByteArray(Charsets.US_ASCII)
        out.write(type)
        out.write(data)
        val crc = CRC32().apply {
            update(type)
            update(data)
        }
        out.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(crc.value.toInt()).array())
        count = 0
    }

    override fun write(b: Int) {
        // A full buffer is emitted only when the next byte arrives, so the last chunk waits for
        // flush or close.
        if (count == buffer.size) {
            writeIdatChunk()
        }
        buffer[count++] = b.toByte()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        var currentOff = off
        var remaining = len
        while (remaining > 0) {
            if (count == buffer.size) {
                writeIdatChunk()
            }
            // Example: 100000 bytes into an empty buffer copy 65536, emit that chunk, then keep
            // the remaining 34464 buffered.
            val canCopy = minOf(remaining, buffer.size - count)
            System.arraycopy(b, currentOff, buffer, count, canCopy)
            count += canCopy
            currentOff += canCopy
            remaining -= canCopy
        }
    }

    override fun flush() {
        writeIdatChunk()
    }

    override fun close() {
        writeIdatChunk()
    }
}
