/*
 * Immutable result of an exposure timing computation, compared by value over all six fields.
 * DeviceState stores it to detect a switch into or out of long mode.
 */
package com.solriza.planitearth;

public final class ExposureTiming2 {

    public final long microseconds;
    public final boolean longMode;
    /**
     * lineWord, frame and shutter are written to the sensor as 2, 3 and 2 bytes, so bits above
     * 65535, 16777215 and 65535 respectively are dropped.
     */
    public final int lineWord;
    /**
     * Compared against the requested exposure to decide whether the extra long-exposure registers
     * are written.
     */
    public final int frameTimeUs;
    public final int frame;
    public final int shutter;

    public ExposureTiming2(long microseconds, boolean longMode, int lineWord, int frameTimeUs, int frame, int shutter) {
        this.microseconds = microseconds;
        this.longMode = longMode;
        this.lineWord = lineWord;
        this.frameTimeUs = frameTimeUs;
        this.frame = frame;
        this.shutter = shutter;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Timing(microseconds=").append(this.microseconds).append(", longMode=").append(this.longMode).append(", lineWord=").append(this.lineWord).append(", frameTimeUs=").append(this.frameTimeUs).append(", frame=").append(this.frame).append(", shutter=").append(this.shutter).append(")");
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with multiplier 31, so timings that are equal
        // under equals hash alike.
        int result = Long.hashCode(this.microseconds);
        return (((((((((result * 31) + Boolean.hashCode(this.longMode)) * 31) + Integer.hashCode(this.lineWord)) * 31) + Integer.hashCode(this.frameTimeUs)) * 31) + Integer.hashCode(this.frame)) * 31) + Integer.hashCode(this.shutter);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExposureTiming2)) {
            return false;
        }
        ExposureTiming2 that = (ExposureTiming2) other;
        return this.microseconds == that.microseconds && this.longMode == that.longMode && this.lineWord == that.lineWord && this.frameTimeUs == that.frameTimeUs && this.frame == that.frame && this.shutter == that.shutter;
    }
}
