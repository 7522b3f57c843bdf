package app.device2;

import Y4.H5_2;

/**
 * $ENTRIES is built from values(), so it follows declaration order.
 */
public enum CommitState {
    COMMITTED,
    DETACHED,
    SUPERSEDED;

    private static final I9.a_2 $ENTRIES = H5_2.a(values());
}
