/*
 * Deferred camera call: invoke first runs AsiSdk.prepareCalls with the stored lock, camera and
 * list, then returns AsiSdk.callLocked for the stored callback with those same objects. The fields
 * only hold these arguments until invoke runs.
 */
package com.solriza.planitearth;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.functions.Function0;

/** A camera driver call guarded by the camera lock and its prerequisite calls. */
public final class GuardedInvocation implements Function0 {
    public final ReentrantLock lock;
    public final Asi6200Camera state;
    public final ArrayList items;
    public final MultiTaskCallable callback;

    public GuardedInvocation(MultiTaskCallable callback, Asi6200Camera state, ArrayList items, ReentrantLock lock) {
        this.lock = lock;
        this.state = state;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        ReentrantLock lock = this.lock;
        Asi6200Camera state = this.state;
        ArrayList items = this.items;
        // prepareCalls runs before callLocked, and both get the same three objects.
        AsiSdk.prepareCalls(lock, state, items);
        return AsiSdk.callLocked(callback, state, items, lock);
    }
}
