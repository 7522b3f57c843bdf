package com.mapbox.common;

import com.solriza.planitearth.ScreenRecordService;
import com.solriza.planitearth.DispatchLambda;

public final class h_2 implements Runnable {
    public final int a;
    public final callbacks.Callback b;
    public final boolean c;

    public h_2(callbacks.Callback callback, boolean flag, int action) {
        this.a = action;
        this.b = callback;
        this.c = flag;
    }

    /**
     * Action 0 goes to LifecycleUtils.f. Any other value invokes the callback directly with the
     * flag, and does nothing when the callback is null.
     */
    public final void run() {
        switch (this.a) {
            case 0:
                LifecycleUtils.f(this.b, this.c);
                return;
            default:
                callbacks.Callback callback = this.b;
                boolean flag = this.c;
                DispatchLambda dispatchLambda = ScreenRecordService.dispatchLambda;
                if (callback != null) {
                    callback.invoke(flag);
                    return;
                }
                return;
        }
    }
}
