/*
 * Deferred call that, when invoked, passes its stored USB connection, profile, gain, block size,
 * count, row window, flag and list unchanged to ToupTekCamera.setupCamera and returns whatever
 * that returns. Holding the arguments lets the setup be handed around and run later as a
 * zero-argument function.
 */
package com.solriza.planitearth;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

import capture.RowWindow;
import kotlin.jvm.functions.Function0;

/** Runs a camera setup with the given profile and parameters on the USB connection. */
public final class SynchronousTransferAction implements Function0 {
    public final ArrayList samples;
    public final int blockSize;
    public final int count;
    public final UsbDeviceConnection connection;
    public final boolean enabled;
    public final long gain;
    public final CameraProfile2 request;
    public final RowWindow callback;

    public SynchronousTransferAction(UsbDeviceConnection connection, CameraProfile2 request, long gain, int blockSize, int count, RowWindow callback, boolean enabled, ArrayList samples) {
        this.connection = connection;
        this.request = request;
        this.gain = gain;
        this.blockSize = blockSize;
        this.count = count;
        this.callback = callback;
        this.enabled = enabled;
        this.samples = samples;
    }

    @Override
    public final Object invoke() {
        ToupTekCamera state = ToupTekCamera.INSTANCE;
        // The arguments follow the constructor's order, not the order in which the fields are
        // declared.
        return ToupTekCamera.setupCamera(connection, request, gain, blockSize, count, callback, enabled, samples);
    }
}
