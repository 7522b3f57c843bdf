package com.mapbox.common;

/**
 * Action 0 and 1 go to LifecycleManager; 2 and every other value go to LifecycleUtils.
 */
public final class d_2 implements Runnable {
    public final int a;
    public final callbacks.Callback b;

    public d_2(int action, callbacks.Callback callback) {
        this.a = action;
        this.b = callback;
    }

    public final void run() {
        switch (this.a) {
            case 0:
                LifecycleManager.a(this.b);
                return;
            case 1:
                LifecycleManager.b(this.b);
                return;
            case 2:
                LifecycleUtils.e(this.b);
                return;
            default:
                LifecycleUtils.b(this.b);
                return;
        }
    }
}
