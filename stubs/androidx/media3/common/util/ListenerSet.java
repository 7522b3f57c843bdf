// Stand-in for Media3's ListenerSet: the listener holder and event type its callers use.
package androidx.media3.common.util;

import android.util.SparseBooleanArray;

public final class ListenerSet<T> {
    public interface Event<T> {
        void invoke(T listener);
    }

    /** One listener with the event flags gathered for it since its last iteration. */
    public static final class ListenerHolder<T> {
        public final T listener;
        public final FlagsBuilder flagsBuilder = new FlagsBuilder();
        public boolean needsIterationFinishedEvent;
        public boolean released;

        public ListenerHolder(T listener) {
            this.listener = listener;
        }
    }

    public static final class FlagsBuilder {
        public final SparseBooleanArray flags = new SparseBooleanArray();

        public FlagsBuilder add(int flag) {
            flags.append(flag, true);
            return this;
        }
    }
}
