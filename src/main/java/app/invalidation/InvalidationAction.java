/*
 * Three actions, NO_OP, ADD and REMOVE, with a cached entries list.
 */
package app.invalidation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum InvalidationAction {
    NO_OP,
    ADD,
    REMOVE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
