/*
 * Array indexed by JournalMode ordinal: TRUNCATE maps to 1 and WRITE_AHEAD_LOGGING to 2, while
 * AUTOMATIC is left at 0, so a switch sends it to its default branch.
 */
package app.invalidation;

// Maps JournalMode ordinals to switch case labels.
public abstract class JournalModeMap {
    public static final int[] $SwitchMap$app$invalidation$JournalMode;

    static {
        int[] ordinals = new int[JournalMode.values().length];
        try {
            ordinals[JournalMode.TRUNCATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[JournalMode.WRITE_AHEAD_LOGGING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$invalidation$JournalMode = ordinals;
    }
}
