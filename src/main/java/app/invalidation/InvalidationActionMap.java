/*
 * Built once when the class loads, the array holds 1, 2 and 3 at the ordinals of NO_OP, ADD and
 * REMOVE.
 */
package app.invalidation;

// Maps InvalidationAction ordinals to switch case labels.
public abstract class InvalidationActionMap {
    public static final int[] $SwitchMap$app$invalidation$InvalidationAction;

    static {
        // Each store has its own NoSuchFieldError catch, so a missing constant leaves its slot at
        // 0 instead of failing class initialization.
        int[] ordinals = new int[InvalidationAction.values().length];
        try {
            ordinals[InvalidationAction.NO_OP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[InvalidationAction.ADD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[InvalidationAction.REMOVE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$invalidation$InvalidationAction = ordinals;
    }
}
