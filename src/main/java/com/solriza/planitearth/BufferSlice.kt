package com.solriza.planitearth

import java.nio.ByteBuffer

/**
 * Names a range of length bytes in buffer, starting at offset.
 */
class BufferSlice(
    val buffer: ByteBuffer,
    val offset: Int,
    val length: Int
)
