/*
 * Serves an in-memory byte array to MediaPlayer as a random-access source. Reads copy out of the
 * array, and close releases nothing.
 */
package media.source

import android.media.MediaDataSource

class BytesMediaDataSource(private val data: ByteArray) : MediaDataSource() {

    @Synchronized
    override fun close() {
        // Do nothing
    }

    @Synchronized
    override fun getSize(): Long {
        return data.size.toLong()
    }

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) return -1
        // Reads past the end are shortened: with 100 bytes, position 90 and size 20, only 10 bytes
        // are copied.
        val roundedSize = if (position + size > data.size) {
            size - (position + size - data.size)
        } else {
            size.toLong()
        }.toInt()

        System.arraycopy(data, position.toInt(), buffer, offset, roundedSize)

        return roundedSize
    }
}
