/*
 * Pairs a byte array with a millisecond timestamp; the array reference is stored without copying.
 */
package com.solriza.planitearth;

public final class TimestampedBytes {
    public final long timestampMs;
    public final byte[] data;

    public TimestampedBytes(long timestampMs, byte[] data) {
        this.timestampMs = timestampMs;
        this.data = data;
    }
}
