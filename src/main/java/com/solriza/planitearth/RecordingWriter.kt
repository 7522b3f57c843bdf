package com.solriza.planitearth

import storage.RecordingOutput

import android.net.Uri

/**
 * Writes frames to a SER video file: the header first, then the raw frames, then a trailer of
 * frame timestamps; on finish the frame count is written into the header at offset 38.
 */
class RecordingWriter(
    val output: RecordingOutput,
    val width: Int,
    val height: Int,
    val bytesPerSample: Int,
    fps: Int,
    exposureUs: Int,
    observer: String,
    val flip: Int) {
    // flip bits: 1 = mirror X (each row reversed), 2 = mirror Y (row order reversed)
    val flipBuffer = if (flip == 0) null
        else ByteArray(width * height * bytesPerSample)

    /**
     * src and dst must each hold width * height * bytesPerSample bytes.
     */
    fun flipFrame(src: ByteArray, dst: ByteArray) {
        val rowBytes = width * bytesPerSample
        val mirrorX = flip and 1 != 0
        val mirrorY = flip and 2 != 0
        for (y in 0 until height) {
            val srcBase = y * rowBytes
            val dstBase = (if (mirrorY) height - 1 - y else y) * rowBytes
            if (!mirrorX) {
                System.arraycopy(src, srcBase, dst, dstBase, rowBytes)
            } else {
                var s = srcBase
                var d = dstBase + rowBytes - bytesPerSample
                for (x in 0 until width) {
                    // Bytes within a sample keep their order, so mirroring never byte-swaps a
                    // multi-byte sample.
                    for (b in 0 until bytesPerSample) dst[d + b] = src[s + b]
                    s += bytesPerSample
                    d -= bytesPerSample
                }
            }
        }
    }
    val stream = output.stream as java.io.FileOutputStream
    val channel = stream.channel
    val timestamps = ArrayList<Long>(1024)
    var frameCount = 0

    fun getUri(): String? = (output.uri as Uri?)?.toString()

    init {
        // The header is written with frame count 0; finish patches it at offset 38.
        channel.write(java.nio.ByteBuffer.wrap(AsiSdk.serHeader(width, observer, height, 0, mirroredColour(fps, width, height, flip), exposureUs)))
    }

    // The capture loop writes frames while a stop may finish the file from another thread, so
    // writing and finishing take turns, and a frame that comes after finish is dropped.
    @Synchronized
    fun writeFrame(epochMillis: Long, frame: java.nio.ByteBuffer) {
        if (!channel.isOpen) return
        val flipped = flipBuffer
        if (flipped == null) {
            // A duplicate leaves the caller's position and limit untouched; reading starts at 0
            // whatever the caller's position.
            val dup = frame.duplicate()
            dup.position(0)
            dup.limit(width * height * bytesPerSample)
            // A channel write may be partial, so it loops until the frame is fully written.
            while (dup.hasRemaining()) channel.write(dup)
        } else {
            val dup = frame.duplicate()
            dup.position(0)
            val src = ByteArray(width * height * bytesPerSample)
            dup.get(src)
            flipFrame(src, flipped)
            channel.write(java.nio.ByteBuffer.wrap(flipped))
        }
        // 100 ns ticks since 0001-01-01
        timestamps.add((epochMillis + 62135596800000L) * 10000)
        frameCount++
    }

    @Synchronized
    fun writeFrame(epochMillis: Long, frame: ByteArray) {
        if (!channel.isOpen) return
        val flipped = flipBuffer
        if (flipped == null) {
            // Only the first width * height * bytesPerSample bytes are written.
            channel.write(java.nio.ByteBuffer.wrap(frame, 0, width * height * bytesPerSample))
        } else {
            flipFrame(frame, flipped)
            channel.write(java.nio.ByteBuffer.wrap(flipped))
        }
        // 100 ns ticks since 0001-01-01
        timestamps.add((epochMillis + 62135596800000L) * 10000)
        frameCount++
    }

    /**
     * Any failure while writing the trailer or header is ignored; the stream is still closed,
     * recording is cleared and the count is returned.
     */
    @Synchronized
    fun finish(): Int {
        runCatching {
            val trailer = java.nio.ByteBuffer.allocate(timestamps.size * 8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            for (t in timestamps) trailer.putLong(t)
            trailer.position(0)
            while (trailer.hasRemaining()) channel.write(trailer)
            // This must follow the trailer, because seeking moves the write position away from the
            // end of the file.
            channel.position(38)
            val fc = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            fc.putInt(frameCount)
            fc.position(0)
            channel.write(fc)
            channel.force(false)
        }
        runCatching { stream.close() }
        output.setRecording(false)
        return frameCount
    }

    companion object {
        /**
         * A colour mosaic (SER 8 to 19) mirrored across an even width or height starts each cell on
         * its other column or row, which flips bit 0 or 1 of its pattern's id: RGGB (8) becomes
         * GRBG (9). Other colour ids stay.
         */
        fun mirroredColour(colour: Int, width: Int, height: Int, flip: Int): Int =
            if (colour !in 8..19) colour
            else colour xor ((if (flip and 1 != 0) (width - 1) and 1 else 0) + (if (flip and 2 != 0) (height - 1) and 1 else 0) * 2)
    }
}
