/*
 * Three commit states, with $ENTRIES listing them in declaration order.
 */
package app.device2;

import kotlin.enums.EnumEntriesKt;

public enum CommitState {
    COMMITTED,
    DETACHED,
    SUPERSEDED;

    private static final kotlin.enums.EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
