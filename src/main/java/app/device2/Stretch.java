/*
 * Maps raw values linearly from the black..white range onto 0..255, clamping anything outside it,
 * with value-based equals, hashCode and toString.
 */
package app.device2;

import kotlin.ranges.RangesKt;

public final class Stretch {
    public final int black;
    public final int white;

    public Stretch(int black, int white) {
        this.black = black;
        this.white = white;
    }

    public final int stretchValue(int value) {
        int black = this.black;
        // At least 1, so a white at or below black cannot divide by zero. In that case any value
        // above black maps to 255 and any value at or below black maps to 0.
        int denom = Math.max(1, this.white - black);
        // Long math keeps (value - black) * 255 from overflowing int, and the division truncates.
        // With black 100 and white 1100, value 600 gives 127500 / 1000 = 127, while value 50 gives
        // -12, clamped to 0.
        long scaled = (long) (value - black) * 255L / denom;
        return (int) RangesKt.coerceIn(scaled, 0L, 255L);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Stretch)) return false;
        Stretch stretch = (Stretch) other;
        if (this.black != stretch.black) return false;
        return this.white == stretch.white;
    }

    @Override
    public final int hashCode() {
        return (Integer.hashCode(this.black) * 31) + Integer.hashCode(this.white);
    }

    @Override
    public final String toString() {
        return "Stretch(black=" + this.black + ", white=" + this.white + ")";
    }
}
