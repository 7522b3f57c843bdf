/*
 * Maps a raw level linearly from the range black..white onto 0..255 with clamping, and compares
 * instances by both bounds.
 */
package com.solriza.planitearth;

public final class Stretch {
    public final int black;
    public final int white;

    public Stretch(int black, int white) {
        this.black = black;
        this.white = white;
    }

    public final int stretch(int value) {
        // The math is done in long so the multiply by 255 cannot overflow int. max(1, ...) avoids
        // division by zero when white <= black. Example: black=100, white=300, value=200 gives
        // 100*255/200 = 127 after truncation. A value below black goes negative and clamps to 0.
        return (int) kotlin.ranges.RangesKt.coerceIn(
                (long) (value - this.black) * 255 / Math.max(1, this.white - this.black),
                0L, 255L);
    }

    @Override
    public final String toString() {
        return "Stretch(black=" + this.black + ", white=" + this.white + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Stretch)) {
            return false;
        }
        Stretch s = (Stretch) obj;
        if (this.black != s.black) {
            return false;
        }
        return this.white == s.white;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.black) * 31;
        return Integer.hashCode(this.white) + result;
    }
}
