/*
 * Enumerates three states, COMMITTED, DETACHED and SUPERSEDED, and caches their Kotlin entries
 * list.
 */
package com.solriza.planitearth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CommitState {
    COMMITTED,
    DETACHED,
    SUPERSEDED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private CommitState() {
    }
}
