/*
 * Carries a ByteBuffer together with an Int offset and length, with no behaviour.
 */
package app.device2

import java.nio.ByteBuffer

class BufferSlice(
    val buffer: ByteBuffer,
    val offset: Int,
    val length: Int,
)
