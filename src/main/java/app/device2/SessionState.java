/*
 * Four session states, with entries holding the constants as a Kotlin EnumEntries list.
 */
package app.device2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SessionState {
    CREATE, BUSY, RESET_REQUIRED, INVALID;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
