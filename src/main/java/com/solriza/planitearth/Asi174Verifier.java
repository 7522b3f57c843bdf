/*
 * Holds a fixed map from setting value to an expected digest string, plus a helper that writes
 * vendor request 182 over a ControlSender's connection.
 */
package com.solriza.planitearth;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class Asi174Verifier {

    // Expected digests keyed by setting value.
    public static final Object allowedHashes;

    static {
        // Only keys 8 and 16 are present, so a lookup for any other setting finds nothing.
        allowedHashes = MapsKt.mapOf(
                new Pair[]{
                        new Pair(8, "01979fa4670ea8c2a51b319d7a6d51fc21f8caacbdf4aad3192d01179ca8e6ed"),
                        new Pair(16, "06e50a53fda7d0e3a38598357233831394d2e893d4316643e95c296f4b19f654"),
                });
    }

    /**
     * Sends OUT vendor request 182 with no data and a 500 ms timeout; any result other than 0
     * throws IllegalStateException.
     */
    public static final void writeRegister(ControlSender transfer, int value, int index) {
        if (transfer.connection.controlTransfer(64, 182, value, index, null, 0, 500) != 0) {
            throw new IllegalStateException("Check failed.");
        }
    }
}
