/*
 * Immutable triple of width, height and phoneBin, compared by value. equals and hashCode both use
 * all three fields, so equal readouts match as hash keys.
 */
package com.solriza.planitearth;

public final class Readout {
    public final int width;
    public final int height;
    public final int phoneBin;

    @Override
    public final int hashCode() {
        // Expanded form of ((width*31 + height)*31 + phoneBin), which agrees with equals.
        return Integer.hashCode(this.width) * 31 * 31 +
                Integer.hashCode(this.height) * 31 +
                Integer.hashCode(this.phoneBin);
    }

    @Override
    public final String toString() {
        return "Readout(width=" + this.width + ", height=" + this.height + ", phoneBin=" + this.phoneBin + ")";
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof Readout)) {
            return false;
        }
        final Readout readout = (Readout)obj;
        if (this.width != readout.width) {
            return false;
        }
        if (this.height != readout.height) {
            return false;
        }
        return this.phoneBin == readout.phoneBin;
    }

    public Readout(final int width, final int height, final int phoneBin) {
        this.width = width;
        this.height = height;
        this.phoneBin = phoneBin;
    }
}
