package com.mapbox.common;

import android.content.Context;
import android.os.Looper;

/**
 * Action 0 passes context, looper and callback to LifecycleUtils.d; every other value goes to
 * LifecycleUtils.a.
 */
public final class g_2 implements Runnable {
    public final int a;
    public final callbacks.Callback d;
    public final Context b;
    public final Looper c;

    /**
     * The action comes last here, unlike the field order, so check argument order at call sites.
     */
    public g_2(Context context, Looper looper, callbacks.Callback callback, int action) {
        this.a = action;
        this.b = context;
        this.c = looper;
        this.d = callback;
    }

    public final void run() {
        switch (this.a) {
            case 0:
                Looper currentLooper = this.c;
                callbacks.Callback currentCallback = this.d;
                LifecycleUtils.d(this.b, currentLooper, currentCallback);
                return;
            default:
                Looper targetLooper = this.c;
                callbacks.Callback targetCallback = this.d;
                LifecycleUtils.a(this.b, targetLooper, targetCallback);
                return;
        }
    }
}
