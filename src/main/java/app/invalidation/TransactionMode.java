/*
 * Three transaction modes, DEFERRED, IMMEDIATE and EXCLUSIVE, with a cached entries list.
 */
package app.invalidation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TransactionMode {
    DEFERRED,
    IMMEDIATE,
    EXCLUSIVE;


    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
