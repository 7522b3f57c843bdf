package com.solriza.planitearth;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Fixed tile sizing settings and the scripts chosen per level and bit depth. Every field is final,
 * so a change needs a new instance.
 */
public final class TileConfig {

    public final int id;
    public final String label;
    public final int altBaseSize;
    public final int baseSize;
    public final int rowCount;
    public final double ratioA;
    public final double scaleX;
    public final double scaleY;
    public final int lane;
    public final int stride;
    public final Map sizeOverrides;
    public final Set tags;
    public final int minSize;
    public final int divisor;
    public final int maxSize;
    public final int padding;
    public final int margin;
    public final int limit;
    public final boolean strict;
    public final int mode;
    public final CommandScript primary;
    public final CommandScript fallback;
    public final Map overrides;
    public final int offset;
    public final boolean enableExtra;
    public final int[] steps;
    public final CommandScript extra;
    public final boolean wideMode;
    public final long startTime;
    public final List entries;
    public final long timeoutMs;
    public final int retries;
    public final int quality;
    public final long deadline;
    public final int extraFlags;
    public final int code;
    public final boolean useTable;
    public final Map tablesA;
    public final Map tablesB;
    public final CommandScript sourceA;
    public final CommandScript sourceB;
    public final CommandScript sourceC;
    public final CommandScript sourceD;
    public final double ratioC;
    public final int countA;
    public final int countB;
    public final int countC;
    public final int countD;
    public final CommandScript sourceE;
    public final int extraX;
    public final int extraY;
    public final int extraZ;
    public final int regionA;
    public final int regionB;
    public final int regionC;
    public final Map mapA;
    public final Map mapB;
    public final int bitDepth;
    public final double gamma;
    public final double sharpness;
    public final double threshold;
    public final int spanCount;

    // Bits set in mask and mask2 make the matching values fall back to their defaults.
    public TileConfig(int id, String label, int altBaseSize, int baseSize, int rowCount, double ratioA, double scaleX, double scaleY, int lane, int stride, Map sizeOverrides, int minSize, int divisor, int maxSize, int padding, int margin, int limit, boolean strict, int mode, CommandScript primary, CommandScript fallback, Map overrides, int offset, int[] steps, CommandScript extra, long startTime, List entries, long timeoutMs, int retries, int quality, long deadline, int extraFlags, Map tablesA, LinkedHashMap tablesB, CommandScript sourceA, CommandScript sourceB, CommandScript sourceC, CommandScript sourceD, CommandScript sourceE, int extraX, int extraY, int extraZ, int regionA, int regionB, int regionC, Map mapA, Map mapB, int bitDepth, double gamma, double sharpness, double threshold, int spanCount, int mask, int mask2) {
        // Every map field whose mask bit is set gets this one shared object, so those fields may
        // all refer to the same instance.
        A9.u_2 emptyMap = A9.u_2.a;
        this.id = id;
        this.label = label;
        this.altBaseSize = altBaseSize;
        this.baseSize = baseSize;
        this.rowCount = rowCount;
        this.ratioA = ratioA;
        this.scaleX = ((mask & 64) != 0) ? 0.0d : scaleX;
        this.scaleY = ((mask & 128) != 0) ? 6.4d : scaleY;
        this.lane = lane;
        this.stride = (mask & 512) != 0 ? 1 : stride;
        this.sizeOverrides = (mask & 1024) != 0 ? emptyMap : sizeOverrides;
        // Tags never come from a parameter; every instance holds the same shared set.
        this.tags = A9.v_2.a;
        this.minSize = minSize;
        this.divisor = (mask & 8192) != 0 ? 2 : divisor;
        this.maxSize = maxSize;
        this.padding = padding;
        this.margin = margin;
        // With bit 131072 set the limit equals the maximum size passed in.
        this.limit = (mask & 131072) != 0 ? maxSize : limit;
        this.strict = strict;
        this.mode = (mask & 524288) != 0 ? 1 : mode;
        this.primary = primary;
        this.fallback = (mask & 2097152) != 0 ? null : fallback;
        this.overrides = (mask & 4194304) != 0 ? emptyMap : overrides;
        this.offset = (mask & 8388608) != 0 ? 0 : offset;
        // enableExtra and wideMode take no argument: each is true unless its mask bit is set.
        this.enableExtra = (mask & 16777216) == 0;
        this.steps = (mask & 33554432) != 0 ? new int[0] : steps;
        this.extra = extra;
        this.wideMode = (mask & 134217728) == 0;
        this.startTime = startTime;
        this.entries = (mask & 536870912) != 0 ? A9.t_2.a : entries;
        this.timeoutMs = timeoutMs;
        this.retries = retries;
        this.quality = (mask2 & 1) != 0 ? 2 : quality;
        this.deadline = deadline;
        this.extraFlags = (mask2 & 4) != 0 ? 0 : extraFlags;
        // code, ratioC and countA to countD ignore any argument: each holds its fixed value, or
        // zero when its mask2 bit is set.
        this.code = (mask2 & 8) != 0 ? 0 : 28027;
        this.useTable = (mask2 & 32) == 0;
        this.tablesA = (mask2 & 64) != 0 ? emptyMap : tablesA;
        this.tablesB = (mask2 & 128) != 0 ? emptyMap : tablesB;
        this.sourceA = sourceA;
        this.sourceB = (mask2 & 512) != 0 ? null : sourceB;
        this.sourceC = (mask2 & 1024) != 0 ? null : sourceC;
        this.sourceD = (mask2 & 2048) != 0 ? null : sourceD;
        this.ratioC = (mask2 & 4096) != 0 ? 0.0d : 6.4d;
        this.countA = (mask2 & 8192) != 0 ? 0 : 52;
        this.countB = (mask2 & 16384) != 0 ? 0 : 1604;
        this.countC = (mask2 & 32768) != 0 ? 0 : 14;
        this.countD = (mask2 & 65536) != 0 ? 0 : 72180;
        this.sourceE = sourceE;
        this.extraX = extraX;
        this.extraY = extraY;
        this.extraZ = extraZ;
        this.regionA = regionA;
        this.regionB = regionB;
        this.regionC = regionC;
        this.mapA = (mask2 & 16777216) != 0 ? emptyMap : mapA;
        this.mapB = (mask2 & 33554432) != 0 ? emptyMap : mapB;
        this.bitDepth = bitDepth;
        this.gamma = gamma;
        this.sharpness = (mask2 & 268435456) != 0 ? 0.0d : sharpness;
        this.threshold = threshold;
        this.spanCount = (mask2 & 1073741824) != 0 ? 0 : spanCount;
    }

    /**
     * Size for a level: an override's second value wins, otherwise baseSize divided by level and
     * cleared to even. Example: 1000 at level 3 gives 333, then 332. Level 0 without an override
     * throws ArithmeticException.
     */
    public final int sizeForLevel(int level) {
        Pair override = (Pair) this.sizeOverrides.get(level);
        return override != null ? ((Number) override.getSecond()).intValue() : this.baseSize / level & -2;
    }

    /**
     * Rounds to a whole number; with the table on, to the nearest even value with ties going down.
     * Example: 5.0 gives 4, 6.9 gives 6, 7.3 gives 8.
     */
    public final int roundToEven(double size) {
        if (!this.useTable) {
            return (int) Math.round(size);
        }
        int floor = ((int) size / 2) * 2;
        int gap = floor + 2;
        return size - ((double) floor) <= ((double) gap) - size ? floor : gap;
    }

    /**
     * Checks run in order and the first match wins: forced slow level 2, rolling tables, 16-bit
     * sources, mapped single level, primary, then per-level overrides. Moving a check changes
     * which script is returned.
     */
    public final CommandScript selectTile(int level, int bitDepth, boolean mapped, boolean rolling, boolean forceSlow) {
        if (forceSlow && level == 2 && !mapped && !rolling) {
            return bitDepth != 16 ? this.sourceC : this.sourceD;
        }
        if (rolling && level > 1) {
            // Only 8- and 16-bit depths have rolling tables; any other depth, or a level absent
            // from the table, returns null.
            return bitDepth != 8 ? bitDepth != 16 ? null : (CommandScript) this.tablesB.get(level) : (CommandScript) this.tablesA.get(level);
        }
        if (bitDepth == 16) {
            return level <= 1 ? this.sourceA : this.sourceB;
        }
        if (mapped && level <= 1) {
            return this.sourceE;
        }
        if (level <= 1) {
            return this.primary;
        }
        CommandScript tile = (CommandScript) this.overrides.get(level);
        // A level missing from the overrides, or mapped to null, uses the fallback, which is null
        // when its mask bit was set.
        return tile == null ? this.fallback : tile;
    }

    /**
     * Same rule as sizeForLevel, but from the override's first value and altBaseSize.
     */
    public final int sizeForLevelAlt(int level) {
        Pair override = (Pair) this.sizeOverrides.get(level);
        return override != null ? ((Number) override.getFirst()).intValue() : this.altBaseSize / level & -2;
    }
}
