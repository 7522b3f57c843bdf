/*
 * Takes the single value of a callback and, by kind, either posts an audio level update for a
 * speech session to the UI thread or appends a status line to a string list; it returns Unit in
 * both cases.
 */
package com.solriza.planitearth;

import java.util.ArrayList;

public final class CallbackInvoker implements kotlin.jvm.functions.Function1<Object, Object> {
    public final Object target;
    public final int count;
    public final int kind;

    public CallbackInvoker(Object target, int count, int kind) {
        this.target = target;
        this.count = count;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object p1) {
        switch (kind) {
        // count acts as the session generation here and is checked later by AudioLevelNotifier.
        case 0: {
            SpeechRecognitionHandler session = (SpeechRecognitionHandler) target;
            double level = ((Double) p1).doubleValue();
            session.activity.runOnUiThread(new AudioLevelNotifier(count, session, level));
            break;
        }
        // Any kind besides 0 expects an ArrayList target and an Integer argument; e.g. count 5
        // with argument 3 adds "setup sent: 5 transfers, 3 of them computed".
        default: {
            ArrayList ss = (ArrayList) target;
            int done = ((Integer) p1).intValue();
            ss.add("setup sent: " + count + " transfers, " + done + " of them computed");
            break;
        }
        }
        return kotlin.Unit.INSTANCE;
    }
}
