package com.solriza.planitearth

/** A USB control command: request code, value, index and payload. */
data class UsbControlCommand(
    val request: Int,
    val payload: ByteArray,
    val value: Int,
    val index: Int
) {
    /** Request 0xB0 with an empty payload. */
    constructor(value: Int, index: Int) : this(0xB0, ByteArray(0), value, index)

    /**
     * Hashes the payload by content. The generated equals compares the array by reference, so
     * equal commands always hash alike.
     */
    override fun hashCode(): Int {
        var result = Integer.hashCode(request)
        result = result * 31 + Integer.hashCode(value)
        result = result * 31 + Integer.hashCode(index)
        return result * 31 + payload.contentHashCode()
    }

    /**
     * Uses the label "Command" and prints request in decimal, e.g. 0xB0 as 176.
     */
    override fun toString(): String =
        "Command(request=$request, value=$value, index=$index, payload=${payload.contentToString()})"
}
