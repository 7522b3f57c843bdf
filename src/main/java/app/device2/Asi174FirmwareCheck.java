/*
 * Holds a map from two integer keys to fixed hex strings, plus a helper that sends request 182
 * with no data on the device connection and throws unless the transfer reports 0 bytes.
 */
package app.device2;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class Asi174FirmwareCheck {
    public static final Object firmwareKeys = MapsKt.mapOf(new Pair[]{new Pair(8, "01979fa4670ea8c2a51b319d7a6d51fc21f8caacbdf4aad3192d01179ca8e6ed"), new Pair(16, "06e50a53fda7d0e3a38598357233831394d2e893d4316643e95c296f4b19f654")});

    public static final void writeCheckRegister(ExposureSettings device, int value, int index) {
        if (device.connection.controlTransfer(64, 182, value, index, null, 0, 500) != 0) {
            throw new IllegalStateException("Check failed.");
        }
    }
}
