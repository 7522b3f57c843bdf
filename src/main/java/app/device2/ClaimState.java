/*
 * Three claim states, with $ENTRIES listing them in declaration order.
 */
package app.device2;

import kotlin.enums.EnumEntriesKt;

public enum ClaimState {
    NOT_OURS,
    HELD,
    OPENING;

    private static final kotlin.enums.EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
