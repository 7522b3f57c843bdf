/*
 * Demosaics a Bayer frame of one byte per sample into RGB24 or MONO8, either at full size or at
 * half size when full interpolation is not possible. The constructor fixes the path once.
 * interpolated and edgeAware decide whether convert runs the edge-aware bilinear, smoothed
 * bilinear or 2x2 binning routine, and outputSize tells callers how large out must be for that
 * choice. Each routine maps bayerPattern to the tile index of the red sample: 9, 10 and 11 give 1,
 * 2 and 3, and any other value gives 0. Blue sits on the opposite corner.
 */
package com.solriza.planitearth

import java.nio.ByteBuffer

class BayerConverter(
    val pixelFormat: PixelFormat,
    val width: Int,
    val height: Int,
    val bayerPattern: Int,
    allowInterpolation: Boolean,
    val edgeAware: Boolean
) {
    /**
     * Interpolation needs the format to be RGB or mono and at least a 4x4 frame, and even sizes
     * when edgeAware is set; otherwise the binned path is used.
     */
    val interpolated =
        (allowInterpolation || edgeAware) && pixelFormat.isRgbOrMono && width >= 4 && height >= 4 &&
            (!edgeAware || (width % 2 == 0 && height % 2 == 0))
    /**
     * The output is full size when interpolating or for formats other than RGB or mono. Otherwise
     * there is one pixel per 2x2 tile, so a 640x480 frame gives 320*240 pixels times
     * bytesPerPixel. Odd sizes round down, so a width of 641 still gives 320.
     */
    val outputSize =
        if (interpolated || !pixelFormat.isRgbOrMono) width * height * pixelFormat.bytesPerPixel()
        else width / 2 * (height / 2) * pixelFormat.bytesPerPixel()

    /**
     * Dispatches on the flags fixed at construction. out must hold at least outputSize bytes, and
     * the interpolating paths check this again with require.
     */
    fun convert(frame: ByteBuffer, out: ByteArray) {
        if (interpolated && edgeAware) {
            convertBilinearEdgeAware(frame, out)
        } else if (interpolated) {
            convertSmoothedBilinear(frame, out)
        } else {
            convertBinnedQuarter(frame, out)
        }
    }

    /**
     * Fills every pixel. Tiles on the frame border take their colours straight from their own 2x2
     * tile, and all other pixels use bilinear neighbour averages truncated without rounding.
     */
    private fun convertBilinearEdgeAware(frame: ByteBuffer, out: ByteArray) {
        require(pixelFormat == PixelFormat.RGB24 || pixelFormat == PixelFormat.MONO8)
        require(width >= 2 && height >= 2 && width % 2 == 0 && height % 2 == 0)
        val channels = if (pixelFormat == PixelFormat.RGB24) 3 else 1
        // The products are taken in Long so that a large width times height cannot overflow Int
        // and slip past the check. The frame needs one byte per pixel and out needs one byte per
        // channel.
        require(frame.limit().toLong() >= width.toLong() * height && out.size.toLong() >= width.toLong() * height * channels)

        // Index of a sample within the 2x2 Bayer tile for the given pattern
        fun colorCode(pattern: Int): Int = when (pattern) {
            9 -> 1
            10 -> 2
            11 -> 3
            else -> 0
        }

        // Tile index i lies at column i % 2 and row i / 2. Blue is diagonally opposite red, and
        // green and mix are the two remaining indices. For example, red 0 gives blue 3, green 1
        // and mix 2, while red 1 gives blue 2, green 0 and mix 3.
        val red = colorCode(bayerPattern)
        val blue = 3 - red
        val green = if (blue == 0 || blue == 3) 1 else 0
        val mix = 3 - green
        for (y in 0 until height) {
            for (x in 0 until width) {
                // channel is this pixel's index inside its tile, and ex, ey are the tile's
                // top-left corner. Even sizes guarantee that the last tile starts at width - 2 and
                // height - 2.
                val row = y and 1
                val channel = row * 2 + (x and 1)
                val ex = (x / 2) * 2
                val ey = (y / 2) * 2
                // Border tiles reuse their own 2x2 samples instead of interpolating
                val edge = ex == 0 || ey == 0 || ex == width - 2 || ey == height - 2

                val r: Int
                val g: Int
                val b: Int
                // Border tiles cover columns 0-1 and width-2 to width-1, and the same for rows.
                // The interior branches therefore only run for x in 2..width-3, so their ±1
                // neighbour reads stay inside the frame. For example, width 8 gives interior x
                // 2..5, reading columns 1..6.
                if (edge) {
                    b = YuvTables.pixelAt(width, blue % 2 + ex, frame, blue / 2 + ey)
                    r = YuvTables.pixelAt(width, red % 2 + ex, frame, red / 2 + ey)
                    // A green pixel keeps its own value, while a red or blue pixel in a border
                    // tile takes the truncated mean of the tile's two greens.
                    g = if (channel != green && channel != mix) {
                        (YuvTables.pixelAt(width, green % 2 + ex, frame, green / 2 + ey) +
                            YuvTables.pixelAt(width, mix % 2 + ex, frame, mix / 2 + ey)) / 2
                    } else {
                        YuvTables.pixelAt(width, x, frame, y)
                    }
                } else if (channel != blue && channel != red) {
                    // At a green site, the horizontal neighbours share one colour and the vertical
                    // ones the other. When this row holds the tile's blue sample (row equals blue
                    // / 2), the horizontal pair is blue and the vertical pair red; on the other
                    // row it is the reverse.
                    val horizontal = (YuvTables.pixelAt(width, x - 1, frame, y) +
                        YuvTables.pixelAt(width, x + 1, frame, y)) / 2
                    val vertical = (YuvTables.pixelAt(width, x, frame, y - 1) +
                        YuvTables.pixelAt(width, x, frame, y + 1)) / 2
                    val blueRow = blue / 2
                    b = if (row == blueRow) horizontal else vertical
                    r = if (row == blueRow) vertical else horizontal
                    g = YuvTables.pixelAt(width, x, frame, y)
                } else {
                    // At a red or blue site, the four edge neighbours are green and the four
                    // diagonal ones carry the opposite colour.
                    val center = YuvTables.pixelAt(width, x, frame, y)
                    g = (YuvTables.pixelAt(width, x - 1, frame, y) +
                        YuvTables.pixelAt(width, x + 1, frame, y) +
                        YuvTables.pixelAt(width, x, frame, y - 1) +
                        YuvTables.pixelAt(width, x, frame, y + 1)) / 4
                    val diagonal = (YuvTables.pixelAt(width, x - 1, frame, y - 1) +
                        YuvTables.pixelAt(width, x + 1, frame, y - 1) +
                        YuvTables.pixelAt(width, x - 1, frame, y + 1) +
                        YuvTables.pixelAt(width, x + 1, frame, y + 1)) / 4
                    b = if (channel == blue) center else diagonal
                    r = if (channel == red) center else diagonal
                }

                // Output is row-major with channels bytes per pixel, in R, G, B order for RGB24.
                var index = (y * width + x) * channels
                if (channels == 3) {
                    out[index++] = r.toByte()
                    out[index++] = g.toByte()
                    out[index] = b.toByte()
                } else {
                    // Mono adds three per-channel table lookups indexed by the colour values and
                    // keeps the bits above 16, giving a fixed-point luma.
                    out[index] = ((YuvTables.redToLuma[r] + YuvTables.greenToLuma[g] + YuvTables.blueToLuma[b]) ushr 16).toByte()
                }
            }
        }
    }

    /**
     * Interpolates only the pixels that have a full 3x3 neighbourhood, rounding each mean by
     * adding 1 before halving or 2 before quartering. It then fills the one-pixel border by
     * copying.
     */
    private fun convertSmoothedBilinear(frame: ByteBuffer, out: ByteArray) {
        require(pixelFormat == PixelFormat.RGB24 || pixelFormat == PixelFormat.MONO8)
        require(width >= 4 && height >= 4)
        val channels = if (pixelFormat == PixelFormat.RGB24) 3 else 1
        require(frame.limit().toLong() >= width.toLong() * height && out.size.toLong() >= width.toLong() * height * channels)
        // Uses the same mapping as colorCode in the edge-aware routine. Only red and blue are
        // needed, because every other tile index is a green site.
        val red = when (bayerPattern) {
            9 -> 1
            10 -> 2
            11 -> 3
            else -> 0
        }
        val blue = 3 - red
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val row = y and 1
                val col = x and 1
                val channel = (row shl 1) or col
                val center = YuvTables.pixelAt(width, x, frame, y)
                val r: Int
                val g: Int
                val b: Int
                if (channel != blue && channel != red) {
                    val horizontal = (YuvTables.pixelAt(width, x - 1, frame, y) +
                        YuvTables.pixelAt(width, x + 1, frame, y) + 1) / 2
                    val vertical = (YuvTables.pixelAt(width, x, frame, y - 1) +
                        YuvTables.pixelAt(width, x, frame, y + 1) + 1) / 2
                    val blueRow = blue / 2
                    b = if (row == blueRow) horizontal else vertical
                    r = if (row == blueRow) vertical else horizontal
                    g = center
                } else {
                    g = (YuvTables.pixelAt(width, x - 1, frame, y) + YuvTables.pixelAt(width, x + 1, frame, y) +
                        YuvTables.pixelAt(width, x, frame, y - 1) + YuvTables.pixelAt(width, x, frame, y + 1) + 2) / 4
                    val diagonal = (YuvTables.pixelAt(width, x - 1, frame, y - 1) + YuvTables.pixelAt(width, x + 1, frame, y - 1) +
                        YuvTables.pixelAt(width, x - 1, frame, y + 1) + YuvTables.pixelAt(width, x + 1, frame, y + 1) + 2) / 4
                    b = if (channel == blue) center else diagonal
                    r = if (channel == red) center else diagonal
                }

                var index = (y * width + x) * channels
                if (channels == 3) {
                    out[index++] = r.toByte()
                    out[index++] = g.toByte()
                    out[index] = b.toByte()
                } else {
                    // The weights 306, 601 and 117 sum to 1024, so white (255, 255, 255) maps back
                    // to 255.
                    val luma = (r * 306 + g * 601 + b * 117) / 1024
                    out[index] = luma.toByte()
                }
            }
        }
        // Fill the outer border by copying the neighbouring interpolated rows and columns
        System.arraycopy(out, width * channels, out, 0, width * channels)
        // Rows are copied first, the top from row 1 and the bottom from row height - 2, and then
        // columns over every row. Corners therefore come from the diagonal interior pixel; for
        // example, (0, 0) ends up with the value computed at (1, 1).
        System.arraycopy(out, (height - 2) * width * channels, out, (height - 1) * width * channels, width * channels)
        for (y in 0 until height) {
            val row = y * width * channels
            // Copies column 1 into column 0 and column width - 2 into column width - 1, channels
            // bytes each.
            System.arraycopy(out, row + channels, out, row, channels)
            System.arraycopy(out, row + width * channels - channels * 2, out, row + width * channels - channels, channels)
        }
    }

    /**
     * Reads each 2x2 tile once and emits one pixel for it, with no interpolation. A trailing odd
     * row or column is skipped.
     */
    private fun convertBinnedQuarter(frame: ByteBuffer, out: ByteArray) {
        val w = width / 2
        val h = height / 2
        // These are the flat offsets of the four tile samples from the tile's top-left byte. The
        // pattern index picks red and the opposite index picks blue, and the two offsets left over
        // are the greens used by the destructuring below.
        val offsets = intArrayOf(0, 1, width, width + 1)
        val red = offsets[when (bayerPattern) {
            9 -> 1
            10 -> 2
            11 -> 3
            else -> 0
        }]
        val blue = offsets[3 - when (bayerPattern) {
            9 -> 1
            10 -> 2
            11 -> 3
            else -> 0
        }]
        val (green0, green1) = offsets.filter { it != red && it != blue }
        var outIndex = 0
        for (y in 0 until h) {
            // Tile (x, y) starts at byte 2*y*width + 2*x; for example, x = 3 and y = 2 at width
            // 640 give 2566.
            val block = y * 2 * width
            for (x in 0 until w) {
                val base = block + x * 2
                // The absolute get leaves the buffer position untouched, and masking with 255
                // turns the signed byte into 0-255.
                val r = frame.get(base + red).toInt() and 255
                val g0 = frame.get(base + green0).toInt() and 255
                val g1 = frame.get(base + green1).toInt() and 255
                val b = frame.get(base + blue).toInt() and 255
                // Any format other than RGB24 gets a single luma byte per tile.
                if (pixelFormat == PixelFormat.RGB24) {
                    out[outIndex++] = r.toByte()
                    out[outIndex++] = ((g0 + g1) shr 1).toByte()
                    out[outIndex++] = b.toByte()
                } else {
                    // g0 + g1 shr 1 parses as (g0 + g1) shr 1, because infix shr binds more
                    // loosely than +. The weights 587, 299 and 114 sum to 1000.
                    out[outIndex++] = (((g0 + g1 shr 1) * 587 + r * 299 + b * 114) / 1000).toByte()
                }
            }
        }
    }
}
