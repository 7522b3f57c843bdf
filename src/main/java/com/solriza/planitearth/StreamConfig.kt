/*
 * Derives a full capture setup once, at construction, from a TileConfig profile and the requested
 * exposure, gain, window and mode. Kotlin runs property initializers in declaration order, so the
 * order matters. longExposureEnabled is set first. bufferSpec then picks a per-product timing
 * formula. The window geometry and scale values follow, and the init block last resolves the tier,
 * limits, buffer sizes and native level. Each resolved value takes the first source present:
 * exposureSettings, then a threshold entry, then profile defaults. Every require call throws
 * IllegalArgumentException when an input falls outside the range that formula accepts.
 */
package com.solriza.planitearth

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Normalised capture configuration: sensor timing, readout window and gain settings derived from
 * a camera profile and the requested capture parameters.
 */
class StreamConfig(
    val profile: TileConfig,
    exposureUs: Long,
    sensorLevel: Int,
    binning: Int,
    val bitDepth: Int,
    val width: Int,
    val height: Int,
    val offsetX: Int?,
    val offsetY: Int?,
    quality: Int,
    gain: Int,
    preview: Boolean,
    sensorMode: Int?,
    val highRes: Boolean,
    val flipped: Boolean,
) {
    val binning = binning
    val quality = quality
    val level = gain
    val preview = preview
    val sensorMode = sensorMode
    /**
     * Product 21297 with a sensor mode uses 2,000,000 µs for modes 0..29 and 1,000,000 µs above
     * that; other profiles use their own threshold. A threshold of zero or less never enables long
     * exposure. For example, mode 10 with 3,000,000 µs gives 1.
     */
    val longExposureEnabled: Int = run {
        val threshold = if (profile.productId == 21297 && sensorMode != null) {
            require(sensorMode in 0..255)
            if (sensorMode <= 29) 2_000_000L else 1_000_000L
        } else profile.longExposureThreshold
        if (threshold > 0L && exposureUs >= threshold) 1 else 0
    }
    /**
     * A timing is built only when sensorMode is set and the product is 21297, 22608 or 17025; for
     * 21297 it is also skipped in preview, which leaves null and falls through to the
     * profile-based paths below.
     */
    val bufferSpec: Timing? = when {
        // Long exposure timing for model 21297
        profile.productId == 21297 && sensorMode != null && longExposureEnabled == 1 && !preview -> {
            require(bitDepth == 8 || bitDepth == 16)
            require(binning in 1..4 && width > 0 && height > 0)
            require(width * binning.toLong() <= 3008L && height * binning.toLong() <= 3008L)
            require(sensorMode in 0..255)
            require(exposureUs in (if (sensorMode <= 29) 2_000_000L else 1_000_000L)..7_200_000_000L)
            val lowMode = sensorMode <= 29
            // The line time is expressed in 0.05 µs steps times 1000, and the next line rounds up.
            // Float error such as 154999 for 7.75 still rounds to 155 steps, giving lineUs 7.75.
            val stepCount = ((if (bitDepth == 16) (if (lowMode) 16.85f else 12.45f)
            else if (lowMode && width * binning < 2681) 7.15f else 7.75f) / 0.05f * 1000.0f).toInt()
            val steps = stepCount / 1000 + (if (stepCount % 1000 == 0) 0 else 1)
            val lineUs = steps * 0.05f
            val frameLength = height * binning + 34
            // Quality is clamped to 35..100 before scaling the rate. With highRes and quality 100,
            // 400000/365000 - 1 = 0.0959, times 256 gives 24; without highRes it gives 2253.
            val gainScale = ((400000.0f / ((if (highRes) 365000.0f else 40800.0f) * quality.coerceIn(35, 100) / 100.0f) - 1.0f) * 256.0f).toInt()
            // In this branch the shutter is fixed at 2, the tick count is exposure divided by 6.4,
            // and the last value is frameLength times the line time.
            Timing(lineUs, steps, frameLength, 2, (exposureUs / 6.4f).toInt(), gainScale, (frameLength * lineUs).toLong())
        }
        // Short exposure timing for model 21297
        profile.productId == 21297 && sensorMode != null && longExposureEnabled == 0 && !preview -> {
            require(bitDepth == 8 || bitDepth == 16)
            require(binning in 1..4 && width > 0 && height > 0)
            require(width * binning.toLong() <= 3008L && height * binning.toLong() <= 3008L)
            require(exposureUs >= 10L)
            require(sensorMode in 0..255)
            // This is the complement of the long-exposure check, so exposure here must stay below
            // the mode's threshold.
            require((if (sensorMode > 29) 1_000_000L else 2_000_000L) > exposureUs)
            val frameMin = height * binning + 34
            val rate = (if (highRes) 365000.0f else 40800.0f) * quality.coerceIn(35, 100) / 100.0f
            // Bytes per pixel uses integer division, so 8-bit gives 1 and 16-bit gives 2.
            val readoutUs = bitDepth / 8 * (width * height) * 1000.0f / rate * 0.95f
            val exposure = exposureUs.toFloat()
            val gainLimit = gain.coerceIn(0, 2000)
            // The frame time is the largest of readout, exposure and 1e6 divided by gain, with
            // gain clamped to 0..2000; a gain of 0 drops that term, and a gain of 50 contributes
            // 20000.
            val frameUs = max(readoutUs, max(exposure, if (gainLimit > 0) 1E06f / gainLimit else 0.0f))
            var lineBase = 7.75f
            if (bitDepth == 16) {
                lineBase = if (sensorMode <= 29) 16.85f else 12.45f
            } else if (sensorMode <= 29 && width * binning < 2681) {
                lineBase = 7.15f
            }
            val padUs = max(frameUs - exposure, 0.0f) + 10000.0f
            // If the base line time times 32767 cannot cover the padding, the line time is
            // stretched to padUs/32767, then rounded up to 0.05 µs steps and capped at 65535
            // steps.
            val stepCount = ((if (lineBase * 32767.0f < padUs) padUs / 32767.0f else lineBase) / 0.05f * 1000.0f).toInt()
            var steps = stepCount / 1000 + (if (stepCount % 1000 == 0) 0 else 1)
            if (steps > 65535) steps = 65535
            val lineUs = steps * 0.05f
            var frameLength = max(frameMin, (frameUs / lineUs).toInt())
            // Exposure in lines is rounded half up via tenths; for example, 1000 µs at 7.75 µs per
            // line gives 1290 tenths and therefore 129 lines.
            val exposureTenths = (exposure / lineUs * 10.0f).toInt()
            val exposureLines = (if (exposureTenths % 10 > 4) 1 else 0) + exposureTenths / 10
            var shutter = frameLength - (if (exposureLines < 1) 1 else exposureLines)
            // When the exposure needs more lines than the frame has, the frame is lengthened so
            // the shutter is exactly 1.
            if (shutter < 1) {
                frameLength += 1 - shutter
                shutter = 1
            }
            if (shutter > 32767) shutter = 32767
            if (frameLength > 16777214) frameLength = 16777214
            // The halved shutter is raised to at least 2, then capped at frameLength/2 - 2 when it
            // is passed to Timing.
            var halfShutter = shutter / 2
            if (halfShutter < 2) halfShutter = 2
            val maxHalf = frameLength / 2 - 2
            Timing(
                lineUs, steps, frameLength, if (halfShutter > maxHalf) maxHalf else halfShutter,
                (exposure / 6.4f).toInt(), ((400000.0f / rate - 1.0f) * 256.0f).toInt(), (frameMin * lineUs).toLong(),
            )
        }
        // Timing for model 22608
        profile.productId == 22608 && sensorMode != null -> {
            require(bitDepth == 8 || bitDepth == 16)
            require(binning in 1..4 && width > 0 && height > 0)
            require(width * binning.toLong() <= 3856L && height * binning.toLong() <= 2180L)
            // Preview is accepted only as 2x binning at 1928x1090.
            require(!preview || (binning == 2 && width == 1928 && height == 1090))
            require(exposureUs in 1L..7_200_000_000L)
            val longExposure = exposureUs >= 1_000_000L
            // The rate never drops below 12000, which bounds both the readout term and the gain
            // value derived from the rate.
            val rate = max(12000.0f, (if (highRes) 365000.0f else 40800.0f) * quality.coerceIn(35, 100) / 100.0f)
            val pixelBytes = bitDepth / 8
            val exposure = exposureUs.toFloat()
            val gainLimit = gain.coerceIn(0, 2000)
            val frameUs = max(width * height * pixelBytes * 1000.0f / rate * 0.95f, max(exposure, if (gainLimit > 0) 1E06f / gainLimit else 0.0f))
            val rows = height * binning
            val frameMin = rows + 40
            val readLineUs = pixelBytes * width * 1000.0f / 532000.0f / (if (preview) 2.0f else 1.0f)
            val lineClocks = if (preview) width + 160 else width * binning + 320
            // The minimum line time is the largest of a floor (4.6 µs for non-preview, non-16-bit
            // capture, otherwise 7.7 µs), the byte readout per line and the clock count per line.
            val minLineUs = max(
                if (!preview && bitDepth != 16) 4.6f else 7.7f,
                max(readLineUs, lineClocks * 1000.0f / (if (preview && bitDepth == 16) 712800.0f else 600000.0f)),
            )
            val padUs = max(frameUs - exposure, 0.0f) + 10000.0f
            // Stretching the line so that 1048572 lines cover the padding applies only to short
            // exposures; long exposures keep minLineUs.
            val stepCount = ((if (!longExposure && minLineUs * 1.048572E06f < padUs) padUs / 1.048572E06f else minLineUs) / 0.05f * 1000.0f).toInt()
            val rawSteps = stepCount / 1000 + (if (stepCount % 1000 == 0) 0 else 1)
            val steps = if (rawSteps <= 65535) rawSteps else 65535
            val lineUs = steps * 0.05f
            // For long exposures the frame length is rows + 41 rounded down to even, so 2180 rows
            // give 2220, and the shutter is fixed at 8.
            if (longExposure) {
                Timing(
                    lineUs, steps, (rows + 41) / 2 * 2, 8, (exposure / 6.4f).toInt(),
                    ((400000.0f / rate - 1.0f) * 256.0f).toInt(), (frameMin * lineUs).toLong(),
                )
            } else {
                // The frame length is rounded up to even; the exposure lines are forced to at
                // least 2 and even, and totalLines keeps the shutter at 8 or more.
                val frameLength = (max(frameMin, (frameUs / lineUs).toInt()) + 1) / 2 * 2
                val exposureTenths = (exposure / lineUs * 10.0f).toInt()
                val exposureLines = (if (exposureTenths % 10 > 4) 1 else 0) + exposureTenths / 10
                val evenLines = (if (exposureLines < 2) 2 else exposureLines) / 2 * 2
                val totalLines = max(frameLength, evenLines + 8)
                val shutter = totalLines - evenLines
                Timing(
                    lineUs, steps, if (totalLines > 16777212) 16777212 else totalLines,
                    if (shutter > 1048572) 1048572 else shutter, (exposure / 6.4f).toInt(),
                    ((400000.0f / rate - 1.0f) * 256.0f).toInt(), (frameMin * lineUs).toLong(),
                )
            }
        }
        // Product 17025 delegates the whole timing to ExposureCalculator with the same inputs.
        profile.productId == 17025 && sensorMode != null ->
            ExposureCalculator.calculate(bitDepth, binning, width, height, exposureUs, quality, highRes, gain, preview)
        else -> null
    }
    /**
     * A value is present only for long exposure with a timing. The fallback is 1,000,000 only for
     * 21297 at mode 29 or below, and 0 otherwise.
     */
    val bufferBytes: Long? = if (longExposureEnabled == 1 && bufferSpec != null) bufferSpec.sensorFrameUs else null
    val fallbackBytes: Long? = if (bufferBytes != null)
        if (profile.productId != 21297 || sensorMode == null || sensorMode > 29) 0L else 1_000_000L
    else null

    /**
     * Preview has no offset; otherwise the offset is the profile base (replaced by 0 when flipped)
     * plus binning minus 1.
     */
    val frameOffset: Int = if (preview) 0 else (if (flipped) 0 else profile.frameOffsetBase) + binning - 1
    val scaledWidth: Int = width * binning
    val scaledHeight: Int = height * binning
    val outputHeight: Int = if (preview) height else scaledHeight
    /**
     * Integer arithmetic: 100x100 at 16 bits gives 20000 / 4 = 5000.
     */
    val frameBytes: Int = width * height * (bitDepth / 8) / 4

    /**
     * The vertical window start pairs offsetY and sensorHeight with the profile's x fields. The
     * step comes from a per-binning override, from xPlan at binning 1, or from xPlan divided by
     * PlayerOneCamera.gcd with twice the binning, then multiplied by twice the binning. Without an
     * offset the raw value is the leftover sensor height. The result rounds down to a multiple of
     * the step, then xBase is added.
     */
    val isoMin: Int = run {
        val step = profile.xPlanByBinning[binning] ?: if (binning == 1) profile.xPlan else {
            val doubled = binning * 2
            profile.xPlan / PlayerOneCamera.gcd(profile.xPlan, doubled) * doubled
        }
        val divisor = if (profile.xDivisor <= 0) 1 else profile.xDivisor
        val raw = if (offsetY != null) offsetY * binning * 2 / divisor
        else (profile.sensorHeight - scaledHeight) / divisor
        (if (step > 1) raw / step * step else raw) + profile.xBase
    }
    /**
     * This mirrors isoMin for the horizontal axis, pairing offsetX and sensorWidth with the
     * profile's y fields.
     */
    val isoMax: Int = run {
        val step = profile.yPlanByBinning[binning] ?: if (binning == 1) profile.yPlan else {
            val doubled = binning * 2
            profile.yPlan / PlayerOneCamera.gcd(profile.yPlan, doubled) * doubled
        }
        val divisor = if (profile.yDivisor <= 0) 1 else profile.yDivisor
        val raw = if (offsetX != null) offsetX * binning * 2 / divisor
        else (profile.sensorWidth - scaledWidth) / divisor
        (if (step > 1) raw / step * step else raw) + profile.yBase
    }

    /**
     * Width sits in bits 0..15, height in bits 16..31 and frameBytes from bit 32, so the fields
     * stay separate only while width and height are below 65536.
     */
    val packedKey: Long = (if (preview) width else scaledWidth).toLong() or (outputHeight.toLong() shl 16) or (frameBytes.toLong() shl 32)

    /**
     * Rounds up to a multiple of the alignment; for example, 1930 with alignX 16 gives 1936.
     */
    val alignedWidth: Int = (((if (preview) width else scaledWidth) + profile.alignX - 1) / profile.alignX) * profile.alignX
    val alignedHeight: Int = ((outputHeight + profile.alignY - 1) / profile.alignY) * profile.alignY
    /**
     * True only when the binned window covers the whole sensor in both directions.
     */
    val fitsCrop: Boolean = scaledWidth >= profile.sensorWidth && scaledHeight >= profile.sensorHeight

    /**
     * Precedence runs: preview scale, then binned scale for a partial window, then the
     * high-binning scale, then the base scale. A profile scale of zero or less is skipped.
     */
    val baseScale: Double = run {
        val fullFrame = width == profile.outputWidth(binning) && height == profile.outputHeight(binning)
        when {
            preview && profile.previewScale > 0.0 -> profile.previewScale
            !fullFrame && profile.binnedScale > 0.0 -> profile.binnedScale
            binning > 1 && profile.highBinningScale > 0.0 -> profile.highBinningScale
            else -> profile.baseScale
        }
    }
    /**
     * A computed timing supplies its line time directly. Otherwise unbinned 16-bit capture prefers
     * a positive fallbackScale.
     */
    val targetScale: Double = if (bufferSpec != null) bufferSpec.lineUs.toDouble()
    else if (bitDepth == 16 && binning <= 1) {
        profile.fallbackScale.takeIf { it > 0.0 } ?: baseScale
    } else baseScale
    /**
     * For 8-bit capture without a timing, targetScale equals baseScale, so the ratio is 1.0 and
     * commRows is not rescaled.
     */
    val scaleRatio: Double = if (bitDepth == 16 && binning > 1) 1.0 else bitDepth / 8 * baseScale / targetScale

    /**
     * These three values fall back to profile-derived numbers only when no timing exists.
     * frameCount is exposure divided by pixel time, and stepOffset is the rounded
     * frameLengthRef/quality minus 256.
     */
    val exposureStep: Int = bufferSpec?.lineLength ?: Math.round(targetScale * 20).toInt()
    val frameCount: Int = bufferSpec?.ticks ?: if (exposureUs > 0L && profile.pixelTimeUs > 0.0) (exposureUs / profile.pixelTimeUs).toInt() else 0
    val stepOffset: Int = bufferSpec?.linePad ?: if (profile.frameLengthRef > 0 && quality > 0) Math.round(profile.frameLengthRef.toDouble() / quality).toInt() - 256 else 0

    val exposureSettings: ConversionValues? = run {
        if (sensorMode == null) return@run null
        // Preview only yields settings for 17025 or 22608 at 2x binning. Unknown products return
        // null, so the init block falls back to thresholds.
        if (preview && !(profile.productId in arrayOf(17025, 22608) && binning == 2)) return@run null
        val modelId = profile.productId
        val clamped = when (modelId) {
            17025 -> sensorLevel.coerceIn(0, 550)
            21297 -> sensorLevel.coerceIn(0, 600)
            22608 -> sensorLevel.coerceIn(0, 750)
            else -> return@run null
        }
        when (modelId) {
            17025 -> {
                // The high tier starts at 70 and the stage is measured from there; a level of 100
                // gives tier 1 and stage 30.
                val highTier = if (clamped >= 70) 1 else 0
                ConversionValues(modelId, clamped, highTier, clamped - highTier * 70, 0)
            }
            22608 -> {
                val highTier = if (clamped >= 210) 1 else 0
                // The stage counts in threes above 198 (high tier) or 45; a level of 300 gives
                // (300-198)/3 = 34. The filter stays 128 unless the level is 45 or less.
                val stage = (clamped - (if (highTier == 1) 198 else 45)).coerceAtLeast(0) / 3
                var filter = 128
                if (clamped <= 45) {
                    // Cubic polynomial in the scaled level, rounded half away from zero
                    val scaled = (clamped * 10 + 270).toFloat()
                    val squared = scaled * scaled
                    val cubic = Double.fromBits(-4736245778523059142L) * (squared * scaled)
                    val quadratic = Double.fromBits(-4691351453243840271L) * squared + cubic
                    val linear = Double.fromBits(-4640451409967328736L) * scaled + quadratic
                    val value = (Double.fromBits(4628289945828572791L) + linear).toFloat()
                    val rounded = if (value >= 0.0f) floor(value + 0.5).toInt() else -floor(-value.toDouble() + 0.5).toInt()
                    // Negative polynomial results are treated as 0, and the mask keeps the filter
                    // even.
                    filter = (rounded.coerceAtLeast(0) * 2 + 128) and 0xFFFE
                }
                ConversionValues(modelId, clamped, highTier, stage, filter)
            }
            else -> {
                // The remaining product (21297) maps the clamped level into one of four segments,
                // each measured from its own start; for example, 200 becomes 75.
                val remapped = when {
                    clamped < 5 -> clamped + 30
                    clamped < 30 -> clamped - 5
                    clamped < 125 -> clamped - 30
                    else -> clamped - 125
                }
                val zeroLow = if (clamped < 5) 34 else if (clamped < 30) 17 else 0
                ConversionValues(
                    modelId, clamped,
                    if (clamped < 125) 0 else if (remapped > 179) 5 else 1,
                    zeroLow,
                    if (remapped <= 59) 8 else if (remapped <= 179) 10 else 12,
                    (4095.0f * (1.0f - 10.0.pow((remapped / -200.0f).toDouble()).toFloat())).toInt().coerceAtMost(4095),
                    0,
                    if (remapped > 179) 33 else 18,
                    if (remapped > 179) 43 else 18,
                    if (remapped > 179) 43 else 18,
                )
            }
        }
    }

    val tier: Int
    val minValue: Int
    val maxValue: Int
    val timeoutValue: Int
    val bufferWidth: Int
    val bufferCount: Int
    val nativeLevel: Int

    init {
        // The entry used is the last one in list order whose limit the level reaches, or null if
        // none is reached.
        val threshold: ThresholdEntry? = profile.thresholds.lastOrNull { sensorLevel >= it.limit }
        val settings = exposureSettings
        tier = settings?.conversion ?: threshold?.tier ?: if (sensorLevel >= profile.highLevel) 5 else if (sensorLevel >= profile.midLevel) 1 else 0
        minValue = settings?.stage ?: threshold?.minValue ?: 0
        maxValue = settings?.boost ?: threshold?.maxValue ?: 0
        // The table index is clamped to 0..size-1, so a level past the end uses the last entry. An
        // empty table uses the default table, or 0 when defaults are disabled.
        timeoutValue = settings?.low ?: run {
            val index = if (sensorLevel < 0) 0 else sensorLevel
            val table = profile.gainTable
            if (table.isEmpty()) {
                if (!profile.useDefaultGainTable) 0
                else {
                    val defaults = PlayerOneCamera.defaultGainTable
                    if (index < defaults.size) defaults[index] else defaults.last()
                }
            } else table[if (index > table.size - 1) table.size - 1 else index]
        }

        // In preview the gain offset is converted from base-scale units into target-scale lines.
        val gainOffsetLines = if (preview) profile.gainOffset * profile.baseScale / targetScale else profile.gainOffset
        val prepared = (exposureUs / targetScale + gainOffsetLines).roundToInt()
        val bufferSpec = this.bufferSpec
        // A computed timing sets the buffer directly; long exposure without one uses profile
        // defaults; otherwise the rows are derived below.
        if (bufferSpec != null) {
            bufferWidth = bufferSpec.frameLength
            bufferCount = bufferSpec.shutter
        } else if (longExposureEnabled == 1) {
            bufferWidth = if (preview && profile.extraRows > 0) {
                (outputHeight + profile.extraRows).let { if (bitDepth == 16) maxOf(it, profile.minOutputRows) else it }
            } else profile.defaultBufferWidth
            bufferCount = profile.defaultBufferCount
        } else {
            var commRows = if (preview) profile.extraRows + outputHeight
            else if (profile.stripStep > 0 && (binning > 1 || !fitsCrop)) profile.stripStep + scaledHeight
            else profile.heightPad + profile.sensorHeight
            // The minimum row count is the profile default for a full unbinned frame or when
            // strips are off, and the strip-based count otherwise.
            val minRows = if (!preview && (profile.stripStep <= 0 || binning <= 1 && fitsCrop)) profile.defaultBufferWidth else commRows
            if (profile.exposureBase > 0 && quality in 1..100) {
                val perPixelBase = if (preview && profile.previewRowBytes > 0) profile.previewRowBytes.toDouble() * (bitDepth / 8)
                else if (binning > 1) bitDepth / 8 * (profile.exposureBase.toDouble() / (binning * binning) * profile.baseScale / baseScale)
                else profile.exposureBase.toDouble()
                commRows = profile.roundToEven(perPixelBase / quality)
            }
            if (scaleRatio != 1.0) commRows = profile.roundToEven(commRows * scaleRatio)
            if (profile.exposureBase > 0 && quality in 1..100 && minRows > 0) commRows = maxOf(commRows, minRows)
            if (preview && bitDepth == 16 && profile.minOutputRows > 0) commRows = maxOf(commRows, profile.minOutputRows)
            // A positive gain forces rows of at least 1e6/(targetScale × level), rounded by the
            // profile.
            if (level > 0) commRows = maxOf(commRows, profile.roundToEven(1_000_000.0 / (targetScale * level)))
            val bufferMul = if (preview && profile.previewRowMultiple > 0) profile.previewRowMultiple else profile.rowMultiple
            // This keeps room for bufferMul quanta after the prepared exposure lines, so with a
            // positive rowQuantum bufferCount is at least bufferMul.
            commRows = maxOf(commRows, prepared + bufferMul * profile.rowQuantum)
            if (profile.evenRows && commRows % 2 != 0) commRows++
            bufferWidth = commRows
            bufferCount = (commRows - prepared) / profile.rowQuantum
        }

        // Without a threshold entry, the base level switches at midLevel.
        val baseLevel = threshold?.baseLevel ?: if (sensorLevel >= profile.midLevel) profile.baseLevelHigh else profile.baseLevelLow
        val diff = sensorLevel - baseLevel
        // At or below the base, the level gives 0. With logGain, a diff of 20 gives floor((1 -
        // 10^-0.1) × 4095) = 842. Linear mode divides, so a diff of 30 with step 10 gives 3.
        nativeLevel = settings?.fine ?: when {
            diff <= 0 -> 0
            profile.logGain -> floor((1 - 10.0.pow(-(diff / 10.0) / 20)) * 4095).toInt()
            else -> diff / profile.linearStep
        }
    }
}
