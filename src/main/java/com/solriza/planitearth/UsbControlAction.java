package com.solriza.planitearth;

import android.hardware.usb.UsbDeviceConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Control transfers on the camera's USB connection; {@code mode} picks which. */
public final class UsbControlAction implements Function0 {
    public final int mode;
    public final UsbDeviceConnection connection;

    public UsbControlAction(UsbDeviceConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public final Object invoke() {
        // Mode 0 ignores the transfer results and returns Unit. Any other mode returns
        // whether its transfer succeeded.
        switch (mode) {
            case 0: {
                ToupTekCamera state = ToupTekCamera.INSTANCE;
                int[] addresses = new int[]{0x0A00, 0x2700, 0xE000, 0xF000};
                // The probes run in array order, before the final vendor request.
                for (int i = 0; i < 4; i++) {
                    ToupTekCamera.probeAcknowledged(connection, addresses[i], 0);
                }
                // 0x40 is a host-to-device vendor request; the 500 ms timeout bounds each wait.
                connection.controlTransfer(0x40, 1, 0, 0x0F, null, 0, 500);
                return Unit.INSTANCE;
            }
            default: {
                ToupTekCamera i = ToupTekCamera.INSTANCE;
                // controlTransfer returns a negative value on failure, so >= 0 means accepted.
                return connection.controlTransfer(0x40, 1, 3, 0x0F, null, 0, 500) >= 0;
            }
        }
    }
}
