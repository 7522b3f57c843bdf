package com.solriza.planitearth

import java.nio.ByteBuffer

/** Frames from a Player One camera: the pixels followed by a 16-byte trailer. */
object PlayerOneFrame {
    /** A frame is whole when the bytes received hold at least its 16-byte trailer. */
    @JvmStatic
    fun isValid(buffer: ByteBuffer, size: Int): Boolean = size >= 16 && size <= buffer.capacity()
}
