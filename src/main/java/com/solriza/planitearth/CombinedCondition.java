package com.solriza.planitearth;

public final class CombinedCondition implements O9.a_2 {
    public final int kind;
    public final O9.a_2 first;
    public final O9.a_2 second;

    public CombinedCondition(O9.a_2 first, O9.a_2 second, int kind) {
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
                // Evaluation short-circuits, so second runs only when first is false. A null
                // result from either throws NullPointerException when unboxed.
                return (Boolean) this.first.invoke() || (Boolean) this.second.invoke();
        }
    }
}
