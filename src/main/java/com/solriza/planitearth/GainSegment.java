/*
 * Immutable value of four ints, compared field by field. The three-argument constructor derives
 * subtract, high and auxiliary from mask bits before delegating to the four-argument one.
 */
package com.solriza.planitearth;

public final class GainSegment {
    public final int from;
    public final int subtract;
    public final int high;
    public final int auxiliary;

    /** mask 中的位决定 subtract、high、auxiliary 的取值。 */
    public GainSegment(int from, int subtract, int mask) {
        // Mask value 2 zeroes subtract, 4 sets high to 0 instead of 1, and 8 sets auxiliary to 0
        // instead of 9. For example, (10, 9, 12) has 4 and 8 set, giving subtract 9, high 0 and
        // auxiliary 0.
        this(from, (mask & 2) != 0 ? 0 : subtract, (mask & 4) != 0 ? 0 : 1, (mask & 8) == 0 ? 9 : 0);
    }

    @Override
    public final int hashCode() {
        // Expanded form of ((from*31 + subtract)*31 + high)*31 + auxiliary, which agrees with
        // equals.
        return Integer.hashCode(this.from) * 31 * 31 * 31 +
                Integer.hashCode(this.subtract) * 31 * 31 +
                Integer.hashCode(this.high) * 31 +
                Integer.hashCode(this.auxiliary);
    }

    @Override
    public final String toString() {
        return "GainSegment(from=" + this.from + ", subtract=" + this.subtract + ", high=" + this.high + ", auxiliary=" + this.auxiliary + ")";
    }

    public GainSegment(int from, int subtract, int high, int auxiliary) {
        this.from = from;
        this.subtract = subtract;
        this.high = high;
        this.auxiliary = auxiliary;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GainSegment)) {
            return false;
        }
        final GainSegment gainSegment = (GainSegment) o;
        if (this.from != gainSegment.from) {
            return false;
        }
        if (this.subtract != gainSegment.subtract) {
            return false;
        }
        if (this.high != gainSegment.high) {
            return false;
        }
        return this.auxiliary == gainSegment.auxiliary;
    }
}
