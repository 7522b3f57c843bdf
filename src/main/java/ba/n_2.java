/*
 * Extends u_2 with a volatile int that updater c changes atomically. Renaming that field breaks c
 * when the class loads.
 */
package ba;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class n_2 extends u_2 {
    public static final AtomicIntegerFieldUpdater c = AtomicIntegerFieldUpdater.newUpdater(n_2.class, "_resumed$volatile");

    private volatile int _resumed$volatile;

    public n_2(Throwable cause, boolean isCancellable) {
        super(cause, isCancellable);
    }
}
