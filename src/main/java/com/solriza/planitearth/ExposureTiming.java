/*
 * Immutable value holding six exposure-timing numbers, with equals, hashCode and toString all
 * going field by field, so two instances with the same numbers are interchangeable in sets, maps
 * and comparisons.
 */
package com.solriza.planitearth;

/** Exposure-timing values of a camera mode. */
public final class ExposureTiming {
    public final double scale;
    public final int divisor8;
    public final int divisor16;
    public final int framePadding;
    public final int longShutter;
    public final int minimumLines;

    public ExposureTiming(double scale, int divisor8, int divisor16, int framePadding, int longShutter,
            int minimumLines) {
        this.scale = scale;
        this.divisor8 = divisor8;
        this.divisor16 = divisor16;
        this.framePadding = framePadding;
        this.longShutter = longShutter;
        this.minimumLines = minimumLines;
    }

    @Override
    public final int hashCode() {
        // Each field is added and then multiplied by 31 in declaration order, and the last field
        // is added without a multiply; for example, scale 0.0, divisor8 1 and the rest 0 gives 31,
        // then 961, 29791 and 923521. Equal objects hash alike because equals checks the same six
        // fields.
        int hash = Double.hashCode(scale) * 31;
        hash = (hash + Integer.hashCode(divisor8)) * 31;
        hash = (hash + Integer.hashCode(divisor16)) * 31;
        hash = (hash + Integer.hashCode(framePadding)) * 31;
        hash = (hash + Integer.hashCode(longShutter)) * 31;
        return Integer.hashCode(minimumLines) + hash;
    }

    @Override
    public final String toString() {
        // The output looks like ExposureTiming(scale=1.0, divisor8=2, ...), listing the fields in
        // declaration order.
        StringBuilder builder = new StringBuilder("ExposureTiming(scale=");
        builder.append(scale);
        builder.append(", divisor8=");
        builder.append(divisor8);
        builder.append(", divisor16=").append(divisor16).append(", framePadding=").append(framePadding);
        builder.append(", longShutter=").append(longShutter).append(", minimumLines=").append(minimumLines);
        return builder.append(")").toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so null returns false here.
        if (!(o instanceof ExposureTiming)) {
            return false;
        }
        ExposureTiming other = (ExposureTiming) o;
        // Double.compare rather than == makes NaN equal to NaN and 0.0 differ from -0.0, which
        // matches Double.hashCode.
        if (Double.compare(scale, other.scale) != 0) {
            return false;
        }
        if (divisor8 != other.divisor8) {
            return false;
        }
        if (divisor16 != other.divisor16) {
            return false;
        }
        if (framePadding != other.framePadding) {
            return false;
        }
        if (longShutter != other.longShutter) {
            return false;
        }
        return minimumLines == other.minimumLines;
    }
}
