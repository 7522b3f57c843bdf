/*
 * Callback that takes a list and delivers it to the StreamingSession held as the capture result's
 * target, returning Unit.
 */
package com.solriza.planitearth;

import java.util.List;

import capture.CaptureResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import streaming.StreamingSession;

// Both kinds pass the list to the held streaming session, if there is one.
public final class TrailCallback implements Function1 {

    public final int kind;
    public final CaptureResult capture;

    public TrailCallback(CaptureResult capture, int kind) {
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
                // The target is read and cast on every call, so each call sees the capture
                // result's current target. A target of another type throws ClassCastException, and
                // null skips delivery.
                StreamingSession streamingSession = (StreamingSession) capture.target;
                if (streamingSession != null) {
                    streamingSession.deliver(pend);
                }
                return Unit.INSTANCE;
            default:
                StreamingSession streamingSession2 = (StreamingSession) capture.target;
                if (streamingSession2 != null) {
                    streamingSession2.deliver(pend);
                }
                return Unit.INSTANCE;
        }
    }
}
