/*
 * Built once at class load, so a switch only needs to index this array with a state's ordinal.
 */
package app.device2;

// Maps SessionState ordinals to the case labels of switches over SessionState.
public abstract class SessionStateSwitchMap {
    public static final int[] $SwitchMap$app$device2$SessionState;

    static {
        // Sized from values(), so every ordinal has a slot. With the order CREATE, BUSY,
        // RESET_REQUIRED, INVALID the array ends up as [4, 2, 1, 3], and any slot left untouched
        // reads 0.
        int[] ordinals = new int[SessionState.values().length];
        // Each store sits in its own try that ignores NoSuchFieldError, so a constant missing at
        // run time leaves its slot 0 instead of failing class initialization.
        try {
            ordinals[SessionState.RESET_REQUIRED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[SessionState.BUSY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[SessionState.INVALID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[SessionState.CREATE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$device2$SessionState = ordinals;
    }
}
