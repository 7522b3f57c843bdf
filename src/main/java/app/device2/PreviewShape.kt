package app.device2

/** The geometry served for a preview. Hashed and printed in width, height, bytesPerPixel,
 *  bitsPerPlane, colorId, instrument order. */
data class PreviewShape(
    val width: Int, val instrument: String, val height: Int, val bytesPerPixel: Int,
    val bitsPerPlane: Int, val colorId: Int,
) {
    /**
     * Fields are mixed with multiplier 31 in the documented order, so instrument comes last
     * although it is declared second.
     */
    override fun hashCode(): Int =
        ((((width * 31 + height) * 31 + bytesPerPixel) * 31 + bitsPerPlane) * 31 + colorId) * 31 +
            instrument.hashCode()

    override fun toString(): String =
        "PreviewShape(width=$width, height=$height, bytesPerPixel=$bytesPerPixel, " +
            "bitsPerPlane=$bitsPerPlane, colorId=$colorId, instrument=$instrument)"
}
