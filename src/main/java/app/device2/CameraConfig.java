/*
 * Holds one camera model's fixed settings and answers lookups on them: the output width and height
 * for a bin count, how sizes are rounded, and which MonoBinResult mode fits a capture request. The
 * constructor fills every field once, taking either the given argument or a fixed value chosen by
 * two bit masks, so callers pass placeholder arguments for the defaulted slots. Nothing changes
 * after construction, so the lookup methods depend only on the fields set here.
 */
package app.device2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CameraConfig {
    public final int mode;
    public final String name;
    public final int frameWidth;
    public final int frameHeight;
    public final int stride;
    public final double zoom;
    public final double offsetX;
    public final double offsetY;
    public final int bufferCount;
    public final int rotation;
    public final Map resolutions;
    public final Set pixelFormats;
    public final int maxPreviewSize;
    public final int lowLightLevel;
    public final int minGain;
    public final int maxGain;
    public final int sampleRate;
    public final int targetLevel;
    public final boolean flashEnabled;
    public final int sharpness;
    public final MonoBinResult defaultMode;
    public final MonoBinResult fallbackMode;
    public final Map modeByCount;
    public final int frameLimit;
    public final boolean autoExposure;
    public final int[] supportedCounts;
    public final MonoBinResult highSpeedMode;
    public final boolean isMono;
    public final long timeoutMs;
    public final List sizes;
    public final long durationNs;
    public final int strobe;
    public final int stabilization;
    public final long seed;
    public final int jitter;
    public final int jitterBound;
    public final boolean bypass;
    public final Map ratioMap;
    public final Map ratioMapAlt;
    public final MonoBinResult rawMode;
    public final MonoBinResult rawHighSpeed;
    public final MonoBinResult rawWide;
    public final MonoBinResult rawFallback;
    public final double rawScale;
    public final int rawLow;
    public final int rawMid;
    public final int rawHigh;
    public final int rawMax;
    public final MonoBinResult dimMode;
    public final int sceneA;
    public final int sceneB;
    public final int sceneC;
    public final int lensA;
    public final int lensB;
    public final int lensC;
    public final Map lensMap;
    public final Map lensMapAlt;
    public final int lensSetup;
    public final double lensScale;
    public final double cropRatio;
    public final double cropOffset;
    public final int lensMode;

    // Bits of defaults and defaults2 select the default value for the matching parameter.
    public CameraConfig(int mode, String name, int frameWidth, int frameHeight, int stride, double zoom, double offsetX, double offsetY, int bufferCount, int rotation, Map resolutions, int maxPreviewSize, int lowLightLevel, int minGain, int maxGain, int sampleRate, int targetLevel, boolean flashEnabled, int sharpness, MonoBinResult defaultMode, MonoBinResult fallbackMode, Map modeByCount, int frameLimit, int[] supportedCounts, MonoBinResult highSpeedMode, long timeoutMs, List sizes, long durationNs, int strobe, int stabilization, long seed, int jitter, Map ratioMap, LinkedHashMap ratioMapAlt, MonoBinResult rawMode, MonoBinResult rawHighSpeed, MonoBinResult rawWide, MonoBinResult rawFallback, MonoBinResult dimMode, int sceneA, int sceneB, int sceneC, int lensA, int lensB, int lensC, Map lensMap, Map lensMapAlt, int lensSetup, double lensScale, double cropRatio, double cropOffset, int lensMode, int defaults, int defaults2) {
        // Every map field replaced by a default shares this single empty map.
        Map empty = kotlin.collections.MapsKt.emptyMap();
        this.mode = mode;
        this.name = name;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.stride = stride;
        this.zoom = zoom;
        // For example, defaults equal to 64 zeroes offsetX and keeps every other argument, since
        // no other bit is set.
        this.offsetX = (defaults & 64) != 0 ? 0.0d : offsetX;
        this.offsetY = (defaults & 128) != 0 ? 6.4d : offsetY;
        this.bufferCount = bufferCount;
        this.rotation = (defaults & 512) != 0 ? 1 : rotation;
        this.resolutions = (defaults & 1024) != 0 ? empty : resolutions;
        // pixelFormats takes no argument and always starts as the empty set.
        this.pixelFormats = kotlin.collections.SetsKt.emptySet();
        this.maxPreviewSize = maxPreviewSize;
        this.lowLightLevel = (defaults & 8192) != 0 ? 2 : lowLightLevel;
        this.minGain = minGain;
        this.maxGain = maxGain;
        this.sampleRate = sampleRate;
        // A set bit 131072 copies minGain into targetLevel, so the defaulted target equals the
        // lower gain bound passed in the same call.
        this.targetLevel = (defaults & 131072) != 0 ? minGain : targetLevel;
        this.flashEnabled = flashEnabled;
        this.sharpness = (defaults & 524288) != 0 ? 1 : sharpness;
        this.defaultMode = defaultMode;
        this.fallbackMode = (defaults & 2097152) != 0 ? null : fallbackMode;
        this.modeByCount = (defaults & 4194304) != 0 ? empty : modeByCount;
        this.frameLimit = (defaults & 8388608) != 0 ? 0 : frameLimit;
        // autoExposure and isMono take no argument: each is true unless its bit (16777216 or
        // 134217728) is set in defaults.
        this.autoExposure = (defaults & 16777216) == 0;
        // The default supportedCounts is a new zero-length array, so a defaulted config holds an
        // empty array here rather than null.
        this.supportedCounts = (defaults & 33554432) != 0 ? new int[0] : supportedCounts;
        this.highSpeedMode = highSpeedMode;
        this.isMono = (defaults & 134217728) == 0;
        this.timeoutMs = timeoutMs;
        this.sizes = (defaults & 536870912) != 0 ? kotlin.collections.CollectionsKt.emptyList() : sizes;
        this.durationNs = durationNs;
        this.strobe = strobe;
        this.stabilization = (defaults2 & 1) != 0 ? 2 : stabilization;
        this.seed = seed;
        this.jitter = (defaults2 & 4) != 0 ? 0 : jitter;
        // jitterBound, bypass, rawScale, rawLow, rawMid, rawHigh and rawMax take no argument: a
        // set bit in defaults2 gives 0, 0.0 or false, and a clear bit gives the fixed value on the
        // right, or true for bypass.
        this.jitterBound = (defaults2 & 8) != 0 ? 0 : 28027;
        this.bypass = (defaults2 & 32) == 0;
        this.ratioMap = (defaults2 & 64) != 0 ? empty : ratioMap;
        this.ratioMapAlt = (defaults2 & 128) != 0 ? empty : ratioMapAlt;
        this.rawMode = rawMode;
        // Defaulted raw modes become null, so modeFor can return null for the requests that select
        // them.
        this.rawHighSpeed = (defaults2 & 512) != 0 ? null : rawHighSpeed;
        this.rawWide = (defaults2 & 1024) != 0 ? null : rawWide;
        this.rawFallback = (defaults2 & 2048) != 0 ? null : rawFallback;
        this.rawScale = (defaults2 & 4096) != 0 ? 0.0d : 6.4d;
        this.rawLow = (defaults2 & 8192) != 0 ? 0 : 52;
        this.rawMid = (defaults2 & 16384) != 0 ? 0 : 1604;
        this.rawHigh = (defaults2 & 32768) != 0 ? 0 : 14;
        this.rawMax = (defaults2 & 65536) != 0 ? 0 : 72180;
        this.dimMode = dimMode;
        this.sceneA = sceneA;
        this.sceneB = sceneB;
        this.sceneC = sceneC;
        this.lensA = lensA;
        this.lensB = lensB;
        this.lensC = lensC;
        this.lensMap = (defaults2 & 16777216) != 0 ? empty : lensMap;
        this.lensMapAlt = (defaults2 & 33554432) != 0 ? empty : lensMapAlt;
        this.lensSetup = lensSetup;
        this.lensScale = lensScale;
        this.cropRatio = (defaults2 & 268435456) != 0 ? 0.0d : cropRatio;
        this.cropOffset = cropOffset;
        this.lensMode = (defaults2 & 1073741824) != 0 ? 0 : lensMode;
    }

    /**
     * Uses the resolutions entry for bin count i when one exists, otherwise frameHeight divided by
     * i with the lowest bit cleared to make it even; for example frameHeight 1083 and i 2 give
     * 541, then 540. The division binds before the mask, and an i of 0 with no map entry throws
     * ArithmeticException.
     */
    public final int heightFor(int i) {
        kotlin.Pair pair = (kotlin.Pair) this.resolutions.get(i);
        if (pair != null) {
            return ((Number) pair.getSecond()).intValue();
        }
        return this.frameHeight / i & (-2);
    }

    /**
     * With bypass false this is plain Math.round. With bypass true it rounds to the nearest even
     * integer with ties going down: 5.0 gives 4 because 1.0 is not more than 1.0, and 5.3 gives 6
     * because 1.3 exceeds 0.7.
     */
    public final int roundSize(double d) {
        if (!this.bypass) {
            return (int) Math.round(d);
        }
        int i = ((int) d) / 2;
        int i2 = i * 2;
        return d - ((double) i2) <= ((double) ((i2 + 2) - d)) ? i2 : i2 + 2;
    }

    /**
     * Checks the request in a fixed order and returns the first match, which can be null: the raw
     * pair for two-count non-dim requests without ratio maps, then the ratio maps for counts above
     * 1, then raw modes for 16-bit depth, then dimMode, defaultMode, and finally modeByCount with
     * fallbackMode when the count has no entry.
     */
    public final MonoBinResult modeFor(int count, int bitDepth, boolean dim, boolean useRatioMaps, boolean useRawPair) {
        // For example, count 2, bitDepth 16, dim false, useRatioMaps false and useRawPair true
        // return rawFallback, while bitDepth 8 with the same flags returns rawWide.
        if (useRawPair && count == 2 && !dim && !useRatioMaps) {
            return bitDepth == 16 ? this.rawFallback : this.rawWide;
        }
        // With ratio maps on and a count above 1, any depth other than 8 or 16 returns null
        // instead of falling through to the later rules.
        if (useRatioMaps && count > 1) {
            if (bitDepth != 8) {
                if (bitDepth == 16) {
                    return (MonoBinResult) this.ratioMapAlt.get(count);
                }
                return null;
            }
            return (MonoBinResult) this.ratioMap.get(count);
        }
        // A 16-bit request ignores dim: a count of 1 or less gives rawMode, and larger counts give
        // rawHighSpeed.
        if (bitDepth == 16) {
            return count <= 1 ? this.rawMode : this.rawHighSpeed;
        }
        if (dim && count <= 1) {
            return this.dimMode;
        }
        if (count <= 1) {
            return this.defaultMode;
        }
        // Reached only for counts above 1 at depths other than 16; for example count 3 at 8 bits
        // looks up key 3.
        MonoBinResult monoBinResult = (MonoBinResult) this.modeByCount.get(count);
        return monoBinResult == null ? this.fallbackMode : monoBinResult;
    }

    /**
     * Mirrors heightFor with the pair's first value and frameWidth, so a missing entry gives an
     * even width, such as 1920 / 3 = 640.
     */
    public final int widthFor(int i) {
        kotlin.Pair pair = (kotlin.Pair) this.resolutions.get(i);
        if (pair != null) {
            return ((Number) pair.getFirst()).intValue();
        }
        return this.frameWidth / i & (-2);
    }
}
