/*
 * Derives the frame byte size, clamped gain and offset, an exposure tick value and a pair of line
 * limits from a DeviceOptions and the requested geometry and frame duration. The options' enabled
 * and autoExposure flags select one of three formulas, and enabled takes precedence. Invalid bit
 * depths, durations or heights throw IllegalArgumentException. All work happens once in the
 * constructor.
 */
package com.solriza.planitearth;

import kotlin.ranges.RangesKt;

/**
 * Frame geometry, gain, offset and frame-timing limits for one camera configuration.
 */
public final class DeviceProfile {

    public final DeviceOptions cameraConfig;
    public final int bitDepth;
    public final int binning;

    public final int width;

    public final int height;

    /**
     * Enabled configurations count bitDepth/8 bytes per pixel over a quarter of the pixels; for
     * example, 16-bit 1920x1080 gives 2*2073600/4 = 1036800. Other configurations use
     * width*height/4, and the bitDepth/8 division happens first.
     */
    public final int frameBytes;

    public final int[] bins;

    public final int gain;

    /** 1 when the gain value reaches the configuration's upper band, else 0. */
    public final int saturated;

    public final int offset;

    /**
     * With autoExposure this equals the clamped gain. Otherwise it is gain minus stride, or gain
     * minus bitDepth, chosen by whether gain reaches the height field, divided by frameRate in
     * integer arithmetic, so a zero frameRate throws ArithmeticException.
     */
    public final int exposureTicks;

    public final int lowLimit;

    public final int highLimit;

    /**
     * Creates a profile for the supplied camera configuration and frame geometry.
     */
    public DeviceProfile(DeviceOptions cameraConfig, int width, int height, long frameDurationUs, int requestedGain, int requestedOffset, int bitDepth, int binning) {
        int rawBytes;
        int limit;
        int maxExp;
        int activeProductId = cameraConfig.frameRate;
        boolean isAStar = cameraConfig.autoExposure;
        this.cameraConfig = cameraConfig;
        this.bitDepth = bitDepth;
        this.binning = binning;
        this.width = width;
        this.height = height;
        boolean isASICam = cameraConfig.enabled;
        if (isASICam) {
            if (bitDepth != 8 && bitDepth != 16) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            rawBytes = bitDepth / 8 * (width * height) / 4;
        } else {
            rawBytes = width * height / 4;
        }
        this.frameBytes = rawBytes;
        this.bins = cameraConfig.exposureSteps;
        // When neither flag is set, the requested gain and offset pass through unchanged.
        this.gain = isASICam ? RangesKt.coerceIn(requestedGain, 0, 600) : isAStar ? RangesKt.coerceIn(requestedGain, 0, 400) : requestedGain;
        this.saturated = this.gain >= cameraConfig.height ? 1 : 0;
        if (isAStar) {
            maxExp = this.gain;
        } else if (this.gain >= cameraConfig.height) {
            maxExp = (this.gain - cameraConfig.stride) / activeProductId;
        } else {
            maxExp = (this.gain - cameraConfig.bitDepth) / activeProductId;
        }
        this.exposureTicks = maxExp;
        this.offset = isASICam ? RangesKt.coerceIn(requestedOffset, 0, 200) : isAStar ? RangesKt.coerceIn(requestedOffset, 0, 240) : requestedOffset;
        if (isASICam) {
            if (32L > frameDurationUs || frameDurationUs >= 900001L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (2 > height || height >= 3553) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // If the duration exceeds (height+60)*8.8, the limit becomes duration/8.8 + 8 and the
            // exposure value is 8. Otherwise the limit stays at height+60 and the exposure value
            // is height+52 minus duration/8.8, clamped to at least 8. Example with height 1000:
            // 10000 exceeds 9328, giving 1144 and 8; 5000 gives 568, so 1060 and 484.
            int readoutUs = height + 60;
            int exposureLines = (int) (frameDurationUs / 8.8F);
            if (frameDurationUs > (int) (readoutUs * 8.8F)) {
                limit = exposureLines + 8;
                maxExp = 8;
            } else {
                int maxExp2 = height + 52;
                maxExp = RangesKt.coerceIn(maxExp2 - exposureLines, 8, maxExp2);
                limit = readoutUs;
            }
        } else if (isAStar) {
            if (bitDepth != 8 && bitDepth != 16) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // autoExposure delegates to ExposureCalculator.computeTiming, with the first argument
            // chosen by bit depth, and takes its frame and shutter as the two limits.
            ExposureTiming2 timing = ExposureCalculator.computeTiming(bitDepth == 8 ? 287 : 362, 1254, frameDurationUs);
            limit = timing.frame;
            maxExp = timing.shutter;
        } else {
            // Example: height 1000, a width field of 20, padding 4, latitude 10, longitude 0 and
            // 5000 µs give 500 lines. That is no more than minFrame 1020, so the frame is 1020 and
            // the exposure value is 520.
            double ticksPerUs = cameraConfig.latitude;
            double baseOffset = cameraConfig.longitude;
            Double offset = cameraConfig.offsetSeconds;
            int minFrame = height + cameraConfig.width;
            int padding = cameraConfig.bitsPerSample;
            double frameTicks = frameDurationUs / ticksPerUs;
            int exposureLines = (int) Math.round(baseOffset + frameTicks);
            if (offset != null && exposureLines + padding > minFrame) {
                limit = (int) Math.floor(offset + frameTicks) + padding;
                maxExp = padding;
            } else {
                int frame = Math.max(minFrame, padding + exposureLines);
                limit = frame;
                maxExp = frame - exposureLines;
            }
        }
        this.lowLimit = limit;
        this.highLimit = maxExp;
    }
}
