// Stand-in for androidx.activity's ActivityResultContract: the members its callers use.
package androidx.activity.result.contract;

import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract O parseResult(int resultCode, Intent intent);

    /** A result known before any activity is launched. */
    public static final class SynchronousResult<T> {
        private final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }
}
