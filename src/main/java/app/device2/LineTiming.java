/*
 * Immutable record of line-based sensor timing: a float line duration, line and frame lengths,
 * shutter, ticks, padding, and a long frame duration in microseconds. equals compares lineUs with
 * Float.compare, so NaN equals NaN and 0.0f differs from -0.0f; the other fields are compared with
 * ==. hashCode uses Float.hashCode, which agrees with Float.compare, so equal records hash equal.
 */
package app.device2;

public final class LineTiming {
    public final float lineUs;
    public final int lineLength;
    public final int frameLength;
    public final int shutter;
    public final int ticks;
    public final int linePad;
    public final long sensorFrameUs;

    /**
     * Stores values without checks; the relation between the lengths and the durations is not
     * enforced here.
     */
    public LineTiming(float lineUs, int lineLength, int frameLength, int shutter, int ticks, int linePad, long sensorFrameUs) {
        this.lineUs = lineUs;
        this.lineLength = lineLength;
        this.frameLength = frameLength;
        this.shutter = shutter;
        this.ticks = ticks;
        this.linePad = linePad;
        this.sensorFrameUs = sensorFrameUs;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LineTiming)) {
            return false;
        }
        LineTiming lineTiming = (LineTiming) other;
        // Float.compare is used instead of != so that NaN values compare equal and match hashCode.
        if (Float.compare(this.lineUs, lineTiming.lineUs) != 0) {
            return false;
        }
        if (this.lineLength != lineTiming.lineLength) {
            return false;
        }
        if (this.frameLength != lineTiming.frameLength) {
            return false;
        }
        if (this.shutter != lineTiming.shutter) {
            return false;
        }
        if (this.ticks != lineTiming.ticks) {
            return false;
        }
        if (this.linePad != lineTiming.linePad) {
            return false;
        }
        if (this.sensorFrameUs != lineTiming.sensorFrameUs) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds lineUs through linePad with multiplier 31 and adds sensorFrameUs last; int
        // overflow wraps.
        return Long.hashCode(this.sensorFrameUs) + (((((Float.hashCode(this.lineUs) * 31 + Integer.hashCode(this.lineLength)) * 31 + Integer.hashCode(this.frameLength)) * 31 + Integer.hashCode(this.shutter)) * 31 + Integer.hashCode(this.ticks)) * 31 + Integer.hashCode(this.linePad)) * 31;
    }

    public final String toString() {
        // The float is appended in Java's default float format, so a value such as 1.0E-4 may
        // appear in exponent form.
        StringBuilder sb = new StringBuilder("Timing(lineUs=");
        sb.append(this.lineUs);
        sb.append(", lineLength=");
        sb.append(this.lineLength);
        sb.append(", frameLength=");
        sb.append(this.frameLength).append(", shutter=").append(this.shutter).append(", ticks=");
        sb.append(this.ticks).append(", linePad=").append(this.linePad).append(", sensorFrameUs=");
        return sb.append(this.sensorFrameUs).append(")").toString();
    }
}
