/*
 * Immutable camera profile: sensor size, scale and timing factors, level and binning lookups, and
 * the CommandScripts to run. The constructor takes two bitmasks that swap selected arguments for
 * fixed values, and several fields ignore their arguments entirely. The instance methods read only
 * these fields. outputWidth and outputHeight size a level's output from overrides or the sensor
 * size, roundToEven applies the evenRows rule, and recording picks a script from level, bit depth
 * and mode flags.
 */
package com.solriza.planitearth;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public final class TileConfig {

    public final int productId;
    public final String model;
    public final int sensorWidth;
    public final int sensorHeight;
    public final int heightPad;
    public final double baseScale;
    public final double previewScale;
    public final double pixelTimeUs;
    public final int alignX;
    public final int alignY;
    /**
     * Keyed by level. Each value is a Pair of width then height, and it overrides the computed
     * output size for that level.
     */
    public final Map sizeOverrides;
    public final Set wholeOnlyBins;
    public final int rowQuantum;
    public final int rowMultiple;
    public final int midLevel;
    public final int highLevel;
    public final int baseLevelLow;
    public final int baseLevelHigh;
    public final boolean logGain;
    public final int linearStep;
    public final CommandScript baseRecording;
    public final CommandScript windowRecording;
    /**
     * Per-level scripts for the plain binned case in recording. A missing level falls back to
     * windowRecording.
     */
    public final Map binRecordings;
    public final int frameOffsetBase;
    public final boolean useDefaultGainTable;
    public final int[] gainTable;
    public final CommandScript liveSequence;
    public final boolean wideMode;
    public final long maxLiveExposure;
    public final List<ThresholdEntry> thresholds;
    public final long longExposureThreshold;
    public final int defaultBufferWidth;
    public final int defaultBufferCount;
    public final long replayMaxExposureUs;
    public final int minOutputRows;
    public final int frameLengthRef;
    public final boolean evenRows;
    /**
     * Per-level scripts that recording uses for rolling 8-bit capture at levels above 1.
     */
    public final Map monoBinModes;
    /**
     * Per-level scripts that recording uses for rolling 16-bit capture at levels above 1.
     */
    public final Map tablesB;
    public final CommandScript raw16Recording;
    public final CommandScript raw16BinnedRecording;
    public final CommandScript sensorBin8Recording;
    public final CommandScript sensorBin16Recording;
    public final double gainOffset;
    public final int extraRows;
    public final int previewRowBytes;
    public final int previewRowMultiple;
    public final int exposureBase;
    public final CommandScript sourceE;
    public final int xDivisor;
    public final int xBase;
    public final int xPlan;
    public final int yDivisor;
    public final int yBase;
    public final int yPlan;
    /**
     * Maps keyed by binning to a plan value, one map for each axis.
     */
    public final Map<Integer, Integer> yPlanByBinning;
    public final Map<Integer, Integer> xPlanByBinning;
    public final int stripStep;
    public final double binnedScale;
    public final double highBinningScale;
    public final double fallbackScale;
    public final int widthBlock;

    // Bits set in mask and mask2 make the matching values fall back to their defaults.
    public TileConfig(int productId, String model, int sensorWidth, int sensorHeight, int heightPad, double baseScale, double previewScale, double pixelTimeUs, int alignX, int alignY, Map sizeOverrides, int rowQuantum, int rowMultiple, int midLevel, int highLevel, int baseLevelLow, int baseLevelHigh, boolean logGain, int linearStep, CommandScript baseRecording, CommandScript windowRecording, Map binRecordings, int frameOffsetBase, int[] gainTable, CommandScript liveSequence, long maxLiveExposure, List thresholds, long longExposureThreshold, int defaultBufferWidth, int defaultBufferCount, long replayMaxExposureUs, int minOutputRows, Map monoBinModes, LinkedHashMap tablesB, CommandScript raw16Recording, CommandScript raw16BinnedRecording, CommandScript sensorBin8Recording, CommandScript sensorBin16Recording, CommandScript sourceE, int xDivisor, int xBase, int xPlan, int yDivisor, int yBase, int yPlan, Map yPlanByBinning, Map xPlanByBinning, int stripStep, double binnedScale, double highBinningScale, double fallbackScale, int widthBlock, int mask, int mask2) {
        // One empty map is reused for every map field whose mask bit is set.
        Map emptyMap = kotlin.collections.MapsKt.emptyMap();
        this.productId = productId;
        this.model = model;
        this.sensorWidth = sensorWidth;
        this.sensorHeight = sensorHeight;
        this.heightPad = heightPad;
        this.baseScale = baseScale;
        // Example: mask 64 | 128 gives previewScale 0.0 and pixelTimeUs 6.4, whatever was passed
        // for them.
        this.previewScale = ((mask & 64) != 0) ? 0.0d : previewScale;
        this.pixelTimeUs = ((mask & 128) != 0) ? 6.4d : pixelTimeUs;
        this.alignX = alignX;
        this.alignY = (mask & 512) != 0 ? 1 : alignY;
        this.sizeOverrides = (mask & 1024) != 0 ? emptyMap : sizeOverrides;
        // wholeOnlyBins takes no argument and is always an empty set.
        this.wholeOnlyBins = kotlin.collections.SetsKt.emptySet();
        this.rowQuantum = rowQuantum;
        this.rowMultiple = (mask & 8192) != 0 ? 2 : rowMultiple;
        this.midLevel = midLevel;
        this.highLevel = highLevel;
        this.baseLevelLow = baseLevelLow;
        // With bit 131072 set baseLevelHigh equals the midLevel passed in.
        this.baseLevelHigh = (mask & 131072) != 0 ? midLevel : baseLevelHigh;
        this.logGain = logGain;
        this.linearStep = (mask & 524288) != 0 ? 1 : linearStep;
        this.baseRecording = baseRecording;
        // Clearing windowRecording means recording returns null for a binned level that has no
        // binRecordings entry.
        this.windowRecording = (mask & 2097152) != 0 ? null : windowRecording;
        this.binRecordings = (mask & 4194304) != 0 ? emptyMap : binRecordings;
        this.frameOffsetBase = (mask & 8388608) != 0 ? 0 : frameOffsetBase;
        // useDefaultGainTable and wideMode take no argument: each is true unless its mask bit is set.
        this.useDefaultGainTable = (mask & 16777216) == 0;
        // A set bit gives an empty array, so code that indexes gainTable must check its length.
        this.gainTable = (mask & 33554432) != 0 ? new int[0] : gainTable;
        this.liveSequence = liveSequence;
        this.wideMode = (mask & 134217728) == 0;
        this.maxLiveExposure = maxLiveExposure;
        this.thresholds = (mask & 536870912) != 0 ? kotlin.collections.CollectionsKt.emptyList() : thresholds;
        this.longExposureThreshold = longExposureThreshold;
        this.defaultBufferWidth = defaultBufferWidth;
        // mask2 uses its own bit numbering starting at 1. For example, bit 1 here forces
        // defaultBufferCount to 2.
        this.defaultBufferCount = (mask2 & 1) != 0 ? 2 : defaultBufferCount;
        this.replayMaxExposureUs = replayMaxExposureUs;
        this.minOutputRows = (mask2 & 4) != 0 ? 0 : minOutputRows;
        // frameLengthRef, gainOffset, extraRows, previewRowBytes, previewRowMultiple and exposureBase
        // ignore any argument: each holds its fixed value, or
        // zero when its mask2 bit is set.
        this.frameLengthRef = (mask2 & 8) != 0 ? 0 : 28027;
        // evenRows is true unless mask2 bit 32 is set, and it decides which rounding path
        // roundToEven takes.
        this.evenRows = (mask2 & 32) == 0;
        this.monoBinModes = (mask2 & 64) != 0 ? emptyMap : monoBinModes;
        this.tablesB = (mask2 & 128) != 0 ? emptyMap : tablesB;
        this.raw16Recording = raw16Recording;
        this.raw16BinnedRecording = (mask2 & 512) != 0 ? null : raw16BinnedRecording;
        this.sensorBin8Recording = (mask2 & 1024) != 0 ? null : sensorBin8Recording;
        this.sensorBin16Recording = (mask2 & 2048) != 0 ? null : sensorBin16Recording;
        this.gainOffset = (mask2 & 4096) != 0 ? 0.0d : 6.4d;
        this.extraRows = (mask2 & 8192) != 0 ? 0 : 52;
        this.previewRowBytes = (mask2 & 16384) != 0 ? 0 : 1604;
        this.previewRowMultiple = (mask2 & 32768) != 0 ? 0 : 14;
        this.exposureBase = (mask2 & 65536) != 0 ? 0 : 72180;
        this.sourceE = sourceE;
        this.xDivisor = xDivisor;
        this.xBase = xBase;
        this.xPlan = xPlan;
        this.yDivisor = yDivisor;
        this.yBase = yBase;
        this.yPlan = yPlan;
        // yPlanByBinning and xPlanByBinning become the shared empty map when mask2 bit 16777216 or
        // 33554432 is set.
        this.yPlanByBinning = (mask2 & 16777216) != 0 ? emptyMap : yPlanByBinning;
        this.xPlanByBinning = (mask2 & 33554432) != 0 ? emptyMap : xPlanByBinning;
        this.stripStep = stripStep;
        this.binnedScale = binnedScale;
        // Example: mask2 with bit 268435456 set gives highBinningScale 0.0, and with bit
        // 1073741824 set gives widthBlock 0.
        this.highBinningScale = (mask2 & 268435456) != 0 ? 0.0d : highBinningScale;
        this.fallbackScale = fallbackScale;
        this.widthBlock = (mask2 & 1073741824) != 0 ? 0 : widthBlock;
    }

    /**
     * Size for a level: an override's second value wins, otherwise sensorHeight divided by level and
     * cleared to even. Example: 1000 at level 3 gives 333, then 332. Level 0 without an override
     * throws ArithmeticException.
     */
    public final int outputHeight(int level) {
        // The level is boxed to an Integer for the lookup, so override keys must be Integer to
        // match.
        Pair override = (Pair) this.sizeOverrides.get(level);
        // The & -2 applies to the quotient and clears its lowest bit. Override values are returned
        // as stored, even if they are odd.
        return override != null ? ((Number) override.getSecond()).intValue() : this.sensorHeight / level & -2;
    }

    /**
     * With evenRows it returns the nearest even integer, and a tie goes to the lower one. Without
     * it, Math.round is used. Examples: 7.0 gives floor 6 and gap 8 at equal distance, so 6. For
     * 7.2, 1.2 is more than 0.8, so 8. For 5.9, floor is 4 and gap is 6, so 6.
     */
    public final int roundToEven(double size) {
        if (!this.evenRows) {
            return (int) Math.round(size);
        }
        int floor = ((int) size / 2) * 2;
        int gap = floor + 2;
        return size - ((double) floor) <= ((double) gap) - size ? floor : gap;
    }

    /**
     * Rules run in priority order. First is forced slow mode at level 2 for non-mapped,
     * non-rolling capture. Then rolling binned levels use the per-depth maps, then any 16-bit
     * request, then mapped unbinned, then unbinned base, and finally per-level binned scripts.
     * Example: level 3, 8-bit, no flags gives binRecordings.get(3), or windowRecording if that
     * entry is missing.
     */
    public final CommandScript recording(int level, int bitDepth, boolean mapped, boolean rolling, boolean forceSlow) {
        if (forceSlow && level == 2 && !mapped && !rolling) {
            // In this branch any bit depth other than 16 selects the 8-bit script.
            return bitDepth != 16 ? this.sensorBin8Recording : this.sensorBin16Recording;
        }
        if (rolling && level > 1) {
            // Rolling with a bit depth other than 8 or 16 returns null, as does a level missing
            // from the chosen map.
            return bitDepth != 8 ? bitDepth != 16 ? null : (CommandScript) this.tablesB.get(level) : (CommandScript) this.monoBinModes.get(level);
        }
        if (bitDepth == 16) {
            // 16-bit ignores the mapped flag. Level 0 and negative levels count as unbinned here
            // and in the checks below.
            return level <= 1 ? this.raw16Recording : this.raw16BinnedRecording;
        }
        // Mapped capture above level 1 falls through to the binned scripts.
        if (mapped && level <= 1) {
            return this.sourceE;
        }
        if (level <= 1) {
            return this.baseRecording;
        }
        CommandScript tile = (CommandScript) this.binRecordings.get(level);
        return tile == null ? this.windowRecording : tile;
    }

    /**
     * Same rule as outputHeight, but from the override's first value and sensorWidth.
     */
    public final int outputWidth(int level) {
        Pair override = (Pair) this.sizeOverrides.get(level);
        // Follows the same Integer-key and raw-override rules as outputHeight. For example, width
        // 1001 at level 2 gives 500.
        return override != null ? ((Number) override.getFirst()).intValue() : this.sensorWidth / level & -2;
    }

    /**
     * The built-in Player One profiles. None ships with the app, so the downloadable catalogue's
     * profiles are the only source.
     */
    public static List<TileConfig> builtIn() {
        // Collections.emptyList is immutable, so callers cannot add profiles to the returned list.
        return java.util.Collections.emptyList();
    }
}
