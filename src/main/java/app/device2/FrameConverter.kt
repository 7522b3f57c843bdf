package app.device2

import java.nio.ByteBuffer
import java.util.ArrayList

internal class FrameConverter(
    private val format: PixelFormat,
    private val width: Int,
    private val height: Int,
    private val bayerPattern: Int,
    smoothRequested: Boolean,
    private val binned: Boolean,
) {
    /**
     * Binning forces smoothing. Mono formats, frames under 4x4 and binned frames of odd size never
     * take the bilinear paths.
     */
    private val smoothed = (smoothRequested || binned) && format.isColor &&
        width >= 4 && height >= 4 && (!binned || (width % 2 == 0 && height % 2 == 0))
    /**
     * Unsmoothed colour output is one pixel per 2x2 Bayer cell: 1920x1080 becomes 960x540, or
     * 1,555,200 bytes at three channels.
     */
    private val outputWidth = if (smoothed || !format.isColor) width else width / 2
    private val outputHeight = if (smoothed || !format.isColor) height else height / 2
    val outputLength = outputWidth * outputHeight * format.channelCount

    fun convert(frame: ByteBuffer, out: ByteArray) {
        when {
            smoothed && binned -> convertBinnedBilinear(frame, out)
            smoothed -> convertBilinear(frame, out)
            else -> convertHalfResolution(frame, out)
        }
    }

    // Position of the red sample inside a 2x2 Bayer cell:
    // 0 = top-left, 1 = top-right, 2 = bottom-left, 3 = bottom-right.
    private fun redCellIndex(): Int =
        when (bayerPattern) {
            9 -> 1
            10 -> 2
            11 -> 3
            else -> 0
        }

    private fun convertHalfResolution(frame: ByteBuffer, out: ByteArray) {
        val halfWidth = width / 2
        val halfHeight = height / 2
        // Offsets of the four samples of a cell from its top-left corner. Blue is always diagonal
        // to red, hence 3 - index.
        val positions = intArrayOf(0, 1, width, width + 1)
        val redOffset = positions[redCellIndex()]
        val blueOffset = positions[3 - redCellIndex()]
        val greenOffsets = ArrayList<Int>()
        for (index in 0 until 4) {
            val position = positions[index]
            if (position != redOffset && position != blueOffset) {
                greenOffsets.add(position)
            }
        }
        val greenOffset1 = greenOffsets[0]
        val greenOffset2 = greenOffsets[1]
        var targetIndex = 0
        // An odd final row or column has no complete cell and is skipped.
        for (row in 0 until halfHeight) {
            val base = row * 2 * width
            for (column in 0 until halfWidth) {
                val index = column * 2 + base
                val red = frame.get(index + redOffset).toInt() and 0xff
                val green1 = frame.get(index + greenOffset1).toInt() and 0xff
                val green2 = frame.get(index + greenOffset2).toInt() and 0xff
                val blue = frame.get(index + blueOffset).toInt() and 0xff
                val green = (green1 + green2) shr 1
                if (format == PixelFormat.RGB24) {
                    out[targetIndex++] = red.toByte()
                    out[targetIndex++] = green.toByte()
                    out[targetIndex++] = blue.toByte()
                } else {
                    // Rec. 601 luma in thousandths: red 200, green 100, blue 50 gives 124200 /
                    // 1000 = 124.
                    out[targetIndex++] =
                        ((blue * 114 + (green * 587 + red * 299)) / 1000).toByte()
                }
            }
        }
    }

    private fun convertBilinear(frame: ByteBuffer, out: ByteArray) {
        require(format == PixelFormat.RGB24 || format == PixelFormat.MONO8)
        require(width >= 4 && height >= 4)
        val channels = if (format == PixelFormat.RGB24) 3 else 1
        val pixelCount = width.toLong() * height
        require(frame.limit() >= pixelCount && out.size >= pixelCount * channels)
        val redIndex = redCellIndex()
        val blueIndex = 3 - redIndex
        // The loops stop one pixel short of each edge because every pixel reads its neighbours at
        // plus and minus one row and column.
        for (row in 1 until height - 1) {
            val rowParity = row and 1
            for (column in 1 until width - 1) {
                // Parity numbers the pixel's place in its cell the same way as redCellIndex.
                val parity = rowParity * 2 + (column and 1)
                val center = BayerSampler.sample(width, column, frame, row)
                val red: Int
                val green: Int
                val blue: Int
                // On a green site one colour lies on the same row and the other on the same
                // column; which is which depends on whether this row holds red.
                if (parity != redIndex && parity != blueIndex) {
                    // The +1 and +2 terms round the averages to nearest.
                    val horizontal = (
                        BayerSampler.sample(width, column - 1, frame, row) +
                            BayerSampler.sample(width, column + 1, frame, row) +
                            1
                        ) / 2
                    val vertical = (
                        BayerSampler.sample(width, column, frame, row - 1) +
                            BayerSampler.sample(width, column, frame, row + 1) +
                            1
                        ) / 2
                    val redRow = redIndex / 2
                    red = if (rowParity == redRow) horizontal else vertical
                    blue = if (rowParity == redRow) vertical else horizontal
                    green = center
                } else {
                    // On a red or blue site green comes from the four edge neighbours and the
                    // opposite colour from the four diagonals.
                    green = (
                        BayerSampler.sample(width, column - 1, frame, row) +
                            BayerSampler.sample(width, column + 1, frame, row) +
                            BayerSampler.sample(width, column, frame, row - 1) +
                            BayerSampler.sample(width, column, frame, row + 1) +
                            2
                        ) / 4
                    val diagonal = (
                        BayerSampler.sample(width, column - 1, frame, row - 1) +
                            BayerSampler.sample(width, column + 1, frame, row - 1) +
                            BayerSampler.sample(width, column - 1, frame, row + 1) +
                            BayerSampler.sample(width, column + 1, frame, row + 1) +
                            2
                        ) / 4
                    red = if (parity == redIndex) center else diagonal
                    blue = if (parity != blueIndex) diagonal else center
                }
                val output = (row * width + column) * channels
                if (channels == 3) {
                    out[output] = blue.toByte()
                    out[output + 1] = green.toByte()
                    out[output + 2] = red.toByte()
                } else {
                    // The same weights scaled to 1024 (306 + 601 + 117): red 200, green 100, blue
                    // 50 gives 127150 / 1024 = 124.
                    out[output] = ((blue * 117 + (green * 601 + red * 306)) / 1024).toByte()
                }
            }
        }

        // The border rows and columns are skipped above; copy their inner neighbours.
        val rowBytes = width * channels
        // Rows are copied first; the per-row column copies then also fill the corners.
        System.arraycopy(out, rowBytes, out, 0, rowBytes)
        System.arraycopy(out, (height - 2) * rowBytes, out, (height - 1) * rowBytes, rowBytes)
        for (row in 0 until height) {
            val rowOffset = row * rowBytes
            System.arraycopy(
                out,
                rowOffset + channels,
                out,
                rowOffset,
                channels,
            )
            System.arraycopy(
                out,
                rowOffset + rowBytes - channels * 2,
                out,
                rowOffset + rowBytes - channels,
                channels,
            )
        }
    }

    private fun convertBinnedBilinear(frame: ByteBuffer, out: ByteArray) {
        require(format == PixelFormat.RGB24 || format == PixelFormat.MONO8)
        // Even dimensions keep every pixel inside a whole 2x2 cell.
        require(width >= 2 && height >= 2 && width % 2 == 0 && height % 2 == 0)
        val channels = if (format == PixelFormat.RGB24) 3 else 1
        val pixelCount = width.toLong() * height
        require(frame.limit() >= pixelCount && out.size >= pixelCount * channels)
        val redIndex = redCellIndex()
        val blueIndex = 3 - redIndex
        // Greens sit on the other diagonal from red: 1 and 2 when red is at 0 or 3, else 0 and 3.
        val greenIndex1 = if (redIndex == 0 || redIndex == 3) 1 else 0
        val greenIndex2 = 3 - greenIndex1
        for (row in 0 until height) {
            for (column in 0 until width) {
                val rowParity = row and 1
                val parity = rowParity * 2 + (column and 1)
                // Top-left corner of the pixel's cell; column 7 maps to 6.
                val cellX = column / 2 * 2
                val cellY = row / 2 * 2
                val red: Int
                val green: Int
                val blue: Int
                // Only cells away from every edge interpolate, so reads at plus and minus one stay
                // inside the frame; for width 8 those are the cells at columns 2 and 4.
                if (cellX != 0 && cellY != 0 && cellX != width - 2 && cellY != height - 2) {
                    if (parity != redIndex && parity != blueIndex) {
                        val horizontal = (
                            LumaTables.sample(width, column - 1, frame, row) +
                                LumaTables.sample(width, column + 1, frame, row)
                            ) / 2
                        val vertical = (
                            LumaTables.sample(width, column, frame, row - 1) +
                                LumaTables.sample(width, column, frame, row + 1)
                            ) / 2
                        val redRow = redIndex / 2
                        red = if (rowParity == redRow) horizontal else vertical
                        blue = if (rowParity == redRow) vertical else horizontal
                        green = LumaTables.sample(width, column, frame, row)
                    } else {
                        val center = LumaTables.sample(width, column, frame, row)
                        green = (
                            LumaTables.sample(width, column - 1, frame, row) +
                                LumaTables.sample(width, column + 1, frame, row) +
                                LumaTables.sample(width, column, frame, row - 1) +
                                LumaTables.sample(width, column, frame, row + 1)
                            ) / 4
                        val diagonal = (
                            LumaTables.sample(width, column - 1, frame, row - 1) +
                                LumaTables.sample(width, column + 1, frame, row - 1) +
                                LumaTables.sample(width, column - 1, frame, row + 1) +
                                LumaTables.sample(width, column + 1, frame, row + 1)
                            ) / 4
                        red = if (parity == redIndex) center else diagonal
                        blue = if (parity != blueIndex) diagonal else center
                    }
                } else {
                    // Border cells take their colours from their own 2x2 cell only.
                    red = LumaTables.sample(width, redIndex % 2 + cellX, frame, redIndex / 2 + cellY)
                    blue = LumaTables.sample(width, blueIndex % 2 + cellX, frame, blueIndex / 2 + cellY)
                    // A red or blue site averages the cell's two greens; a green site keeps its
                    // own value.
                    green = if (parity != greenIndex1 && parity != greenIndex2) {
                        (
                            LumaTables.sample(width, greenIndex1 % 2 + cellX, frame, greenIndex1 / 2 + cellY) +
                                LumaTables.sample(width, greenIndex2 % 2 + cellX, frame, greenIndex2 / 2 + cellY)
                            ) / 2
                    } else {
                        LumaTables.sample(width, column, frame, row)
                    }
                }
                val output = (row * width + column) * channels
                if (channels == 3) {
                    out[output] = blue.toByte()
                    out[output + 1] = green.toByte()
                    out[output + 2] = red.toByte()
                } else {
                    // Each channel value indexes its own weight table, and the sum is shifted down
                    // 16 bits.
                    out[output] = (
                        (LumaTables.blueWeights[blue] + LumaTables.greenWeights[green] + LumaTables.redWeights[red]) ushr 16
                        ).toByte()
                }
            }
        }
    }
}
