package com.solriza.planitearth;

import collections.Maps;
import lang.IndexPair;

public abstract class Asi174Verifier {

    // Expected digests keyed by setting value.
    public static final Object allowedHashes;

    static {
        allowedHashes = Maps.mapOf(
                new IndexPair[]{
                        new IndexPair(8, "01979fa4670ea8c2a51b319d7a6d51fc21f8caacbdf4aad3192d01179ca8e6ed"),
                        new IndexPair(16, "06e50a53fda7d0e3a38598357233831394d2e893d4316643e95c296f4b19f654"),
                });
    }

    /**
     * Writes request 182 with a 500 ms timeout. Any result other than 0 bytes throws.
     */
    public static final void writeRegister(UsbControlTransfer transfer, int value, int index) {
        if (transfer.connection.controlTransfer(64, 182, value, index, null, 0, 500) != 0) {
            throw new IllegalStateException("Check failed.");
        }
    }
}
