/*
 * Three journal modes, AUTOMATIC, TRUNCATE and WRITE_AHEAD_LOGGING, with a cached entries list.
 */
package app.invalidation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum JournalMode {
    AUTOMATIC,
    TRUNCATE,
    WRITE_AHEAD_LOGGING;


    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
