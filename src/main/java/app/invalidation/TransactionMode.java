package app.invalidation;

import Y4.H5_2;

public enum TransactionMode {
    DEFERRED,
    IMMEDIATE,
    EXCLUSIVE;


    /**
     * entries is built once from values(), in declaration order.
     */
    private static final I9.a_2 entries = H5_2.a(values());
}
