package app.device2;

import enums.EnumEntries;
import helpers.EnumHelper;

public enum SessionState {
    /**
     * SessionStateSwitchMap looks these constants up by ordinal() at class load.
     */
    CREATE, BUSY, RESET_REQUIRED, INVALID;

    private static final EnumEntries entries = EnumHelper.entriesOf(values());
}
