/*
 * Callback that takes a list and passes it to release on the UsbDeviceSession2 held as the capture
 * result's target, returning Unit.
 */
package com.solriza.planitearth;

import java.util.List;

import capture.CaptureResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Both kinds pass the list to the held device session, if there is one.
public final class StatusCallback implements Function1 {

    public final int kind;
    public final CaptureResult pair;

    public StatusCallback(CaptureResult pair, int kind) {
        this.kind = kind;
        this.pair = pair;
    }

    @Override
    public final Object invoke(Object pending) {
        int kind = this.kind;
        // The argument is cast without a check, so a value that is not a List throws
        // ClassCastException.
        List pend = (List) pending;
        switch (kind) {
            case 0:
                // The target is read and cast on every call. A target of another type throws
                // ClassCastException, and a null target means release is not called.
                UsbDeviceSession2 usbDeviceSession2 = (UsbDeviceSession2) pair.target;
                if (usbDeviceSession2 != null) {
                    usbDeviceSession2.release(pend);
                }
                return Unit.INSTANCE;
            default:
                UsbDeviceSession2 deviceSession = (UsbDeviceSession2) pair.target;
                if (deviceSession != null) {
                    deviceSession.release(pend);
                }
                return Unit.INSTANCE;
        }
    }
}
