/*
 * Holds one USB command as request code, value, index and payload, with a second constructor for
 * commands without a payload.
 */
package com.solriza.planitearth

/** A USB command: request code, value, index and payload. */
data class SensorTransfer(
    @JvmField val request: Int,
    @JvmField val payload: ByteArray,
    @JvmField val value: Int,
    @JvmField val index: Int,
) {
    /** Command with an empty payload. */
    constructor(request: Int, value: Int, index: Int) : this(request, ByteArray(0), value, index)

    override fun hashCode(): Int {
        var result = Integer.hashCode(request)
        result = result * 31 + Integer.hashCode(value)
        result = result * 31 + Integer.hashCode(index)
        // The payload counts by content, so two commands with equal bytes in separate arrays get
        // the same hash.
        return result * 31 + payload.contentHashCode()
    }

    override fun toString(): String =
        "Command(request=$request, value=$value, index=$index, payload=${payload.contentToString()})"
}
