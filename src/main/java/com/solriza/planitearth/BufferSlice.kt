package com.solriza.planitearth

import java.nio.ByteBuffer

/**
 * A frame of byteCount bytes at the start of buffer, which is the stream's buffer number
 * bufferIndex, or -1 for a buffer outside the stream's pool.
 */
class BufferSlice(
    val buffer: ByteBuffer,
    val byteCount: Int,
    val bufferIndex: Int
)
