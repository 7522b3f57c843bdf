package app.invalidation;

import Y4.H5_2;

/**
 * JournalModeMap lists only TRUNCATE and WRITE_AHEAD_LOGGING; AUTOMATIC maps to 0 there.
 */
public enum JournalMode {
    AUTOMATIC,
    TRUNCATE,
    WRITE_AHEAD_LOGGING;


    private static final I9.a_2 entries = H5_2.a(values());
}
