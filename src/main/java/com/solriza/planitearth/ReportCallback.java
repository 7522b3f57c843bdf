/*
 * Callback that takes a list and delivers it to the PlayerOneStream held as the capture result's
 * target, returning Unit.
 */
package com.solriza.planitearth;

import java.util.List;

import capture.CaptureResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Both kinds pass the list to the held stream, if there is one.
public final class ReportCallback implements Function1 {

    public final int kind;
    public final CaptureResult capture;

    public ReportCallback(CaptureResult capture, int kind) {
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
            case 0: {
                // The target is read and cast on every call, so it reflects whatever the capture
                // result holds at that moment. A target of another type throws, and null skips
                // delivery.
                PlayerOneStream playerStream = (PlayerOneStream) capture.target;
                if (playerStream != null) {
                    playerStream.deliver(pend);
                }
                return Unit.INSTANCE;
            }
            default: {
                PlayerOneStream playerStream = (PlayerOneStream) capture.target;
                if (playerStream != null) {
                    playerStream.deliver(pend);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
