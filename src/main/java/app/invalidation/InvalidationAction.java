package app.invalidation;

import Y4.H5_2;

public enum InvalidationAction {
    NO_OP,
    ADD,
    REMOVE;

    /**
     * New constants need an InvalidationActionMap entry, or they map to 0.
     */
    private static final I9.a_2 entries = H5_2.a(values());
}
