/*
 * Joins two Kotlin functions that return Boolean into one condition using short-circuit OR. Kind 0
 * also yields true when the current thread is interrupted; any other kind checks only the two
 * functions.
 */
package com.solriza.planitearth;

public final class CombinedCondition implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.functions.Function0 first;
    public final kotlin.jvm.functions.Function0 second;

    public CombinedCondition(kotlin.jvm.functions.Function0 first, kotlin.jvm.functions.Function0 second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // 任一条件成立或当前线程已被中断时为 true
                return (Boolean) this.first.invoke() ||
                        (Boolean) this.second.invoke() ||
                        Thread.currentThread().isInterrupted();
            default:
                // second is not invoked when first returns true; each function must return a
                // non-null Boolean, or the cast and unboxing throw.
                return (Boolean) this.first.invoke() || (Boolean) this.second.invoke();
        }
    }
}
