/*
 * Validated region size on a 1936x1216 sensor at bin 1, with clampRoi aligning and capping an
 * origin so the whole region stays on the sensor.
 */
package com.solriza.planitearth;

public final class SensorGeometry2 {

    public final int width;
    public final int height;

    public SensorGeometry2(int width, int height) {
        this.width = width;
        this.height = height;
        // Width must be positive, a multiple of 8 and at most 1936; height must be positive, even
        // and at most 1216. Anything else throws IllegalArgumentException.
        if (!(this.width > 0 && this.height > 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(this.width % 8 == 0 && this.height % 2 == 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(1 * this.width <= 1936 && 1 * this.height <= 1216)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /** Aligns the ROI origin and keeps the region inside the 1936x1216 sensor. */
    public final Roi clampRoi(int left, int top) {
        // Negative values become 0, x rounds down to a multiple of 4 and y to an even number, and
        // then each is capped. For example, width 640 with left 1503 gives 1500, which is capped
        // to 1296.
        int x = (left < 0 ? 0 : left) & (-4);
        int maxX = 1936 - this.width;
        int clampedX = x > maxX ? maxX : x;
        int y = (top < 0 ? 0 : top) & (-2);
        int maxY = 1216 - this.height;
        int clampedY = y > maxY ? maxY : y;
        return new Roi(clampedX, clampedY);
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.width);
        // The bin value, always 1, is hashed as a constant, and equals compares only width and
        // height, so the two stay consistent.
        return (((result * 31) + Integer.hashCode(this.height)) * 31) + Integer.hashCode(1);
    }

    @Override
    public final String toString() {
        return "Geometry(width=" + this.width + ", height=" + this.height + ", bin=1)";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SensorGeometry2)) {
            return false;
        }
        SensorGeometry2 that = (SensorGeometry2) other;
        return this.width == that.width && this.height == that.height;
    }
}
