/*
 * Immutable value holding one exposure request in microseconds and the derived values
 * programExposure writes: long-mode flag, line word, frame time, frame and shutter. equals
 * compares all six fields. hashCode folds the same fields in the same order with multiplier 31, so
 * equal objects hash equal.
 */
package app.device2;

public final class ExposureTiming {
    public final long microseconds;
    public final boolean longMode;
    public final int lineWord;
    public final int frameTimeUs;
    public final int frame;
    public final int shutter;

    /**
     * Stores values without checks; ranges are enforced by whoever builds it and by the register
     * widths programExposure writes.
     */
    public ExposureTiming(long microseconds, boolean longMode, int lineWord, int frameTimeUs, int frame, int shutter) {
        this.microseconds = microseconds;
        this.longMode = longMode;
        this.lineWord = lineWord;
        this.frameTimeUs = frameTimeUs;
        this.frame = frame;
        this.shutter = shutter;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Returns false for null or any other type before casting.
        if (!(other instanceof ExposureTiming)) {
            return false;
        }
        ExposureTiming exposureTiming = (ExposureTiming) other;
        if (this.microseconds != exposureTiming.microseconds) {
            return false;
        }
        if (this.longMode != exposureTiming.longMode) {
            return false;
        }
        if (this.lineWord != exposureTiming.lineWord) {
            return false;
        }
        if (this.frameTimeUs != exposureTiming.frameTimeUs) {
            return false;
        }
        if (this.frame != exposureTiming.frame) {
            return false;
        }
        if (this.shutter != exposureTiming.shutter) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Computes ((((m*31+b)*31+line)*31+frame time)*31+frame)*31+shutter, with int overflow
        // wrapping.
        return Integer.hashCode(this.shutter) + ((((Long.hashCode(this.microseconds) * 31 + Boolean.hashCode(this.longMode)) * 31 + Integer.hashCode(this.lineWord)) * 31 + Integer.hashCode(this.frameTimeUs)) * 31 + Integer.hashCode(this.frame)) * 31;
    }

    public final String toString() {
        // The prefix is "Timing(", the same one LineTiming uses, so logs tell the two apart only
        // by field names.
        StringBuilder sb = new StringBuilder("Timing(microseconds=");
        sb.append(this.microseconds);
        sb.append(", longMode=");
        sb.append(this.longMode);
        sb.append(", lineWord=").append(this.lineWord).append(", frameTimeUs=").append(this.frameTimeUs);
        sb.append(", frame=").append(this.frame).append(", shutter=").append(this.shutter);
        sb.append(")");
        return sb.toString();
    }
}
