/*
 * Callback that takes a list and passes it to closeSession on the UsbDeviceSession held as the
 * capture result's target, returning Unit.
 */
package com.solriza.planitearth;

import java.util.List;

import capture.CaptureResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Both kinds pass the list to the held device session, if there is one.
public final class MatchCallback implements Function1 {

    public final int kind;
    public final CaptureResult capture;

    public MatchCallback(CaptureResult capture, int kind) {
        this.kind = kind;
        this.capture = capture;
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
                // ClassCastException, and a null target means no call is made.
                UsbDeviceSession usbDeviceSession = (UsbDeviceSession) capture.target;
                if (usbDeviceSession != null) {
                    usbDeviceSession.closeSession(pend);
                }
                return Unit.INSTANCE;
            default:
                UsbDeviceSession usbDeviceSession2 = (UsbDeviceSession) capture.target;
                if (usbDeviceSession2 != null) {
                    usbDeviceSession2.closeSession(pend);
                }
                return Unit.INSTANCE;
        }
    }
}
