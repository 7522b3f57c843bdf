/*
 * Callback that takes a list and hands it to the session its outcome currently reports, returning
 * Unit.
 */
package com.solriza.planitearth;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Both kinds pass the list to the outcome's session, if there is one.
public final class DetectionCallback implements Function1 {

    public final int kind;
    public final Outcome outcome;

    public DetectionCallback(Outcome outcome, int kind) {
        this.kind = kind;
        this.outcome = outcome;
    }

    @Override
    public final Object invoke(Object pending) {
        int kind = this.kind;
        // The argument is cast without a check, so a value that is not a List throws
        // ClassCastException.
        List pend = (List) pending;
        switch (kind) {
            case 0: {
                // The session is fetched from the outcome on every call rather than when the
                // callback is built. If the outcome holds no session, the list is dropped.
                CameraSession session = this.outcome.getSession();
                if (session != null) {
                    session.release(pend);
                }
                return Unit.INSTANCE;
            }
            default: {
                CameraSession session = this.outcome.getSession();
                if (session != null) {
                    session.release(pend);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
