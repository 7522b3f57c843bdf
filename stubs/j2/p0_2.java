// Stand-in for Media3's Transformer (R8-renamed j2.p0_2): the state its export callback reads and resets. The engine is not rebuilt.
package j2;

import android.media.metrics.EditingEndedEvent;
import android.media.metrics.EditingSession;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class p0_2 {
    public int x;
    public boolean d;
    public Object t;
    public Session s;
    public Object u;
    public Object w;
    public Object k;
    public Object p;
    public Pending z;
    public final Looper l;
    public final Fallback q = new Fallback();
    public final Listeners g = new Listeners();
    public final Tracker y = new Tracker();

    public p0_2(Looper looper) {
        this.l = looper;
    }

    /** True while the export runs in its audio/video processing stages. */
    public boolean c() {
        return x >= 1 && x <= 4;
    }

    /** Progress of the stage: base + weight x the session's own progress. */
    public int b(float base, float weight, R4.h_2 holder) {
        int state = s == null ? 0 : s.z;
        if (state == 2) holder.a = Math.round(base + weight * s.A);
        return state;
    }

    /** Starts the export again with the given input; no engine runs, so only the listener is kept. */
    public void e(Object listener, d0_2 input, Object composition, long startPositionMs) {
        u = listener;
    }

    public static final class Session {
        public final Object q = new Object();
        public int z;
        public int A;
    }

    public static final class Pending {
        public final Object c;
        public final Object d;

        public Pending(Object executor, Object future) {
            this.c = executor;
            this.d = future;
        }
    }

    public static final class Result {
        public final List<Object> q;
        public final Object error;

        Result(List<Object> q, Object error) {
            this.q = q;
            this.error = error;
        }
    }

    public static final class Fallback {
        public Object n = new y5.G_2();
        public int m;
        public String f;
        public String l;
        public Object q;
        public final List<Object> items = new ArrayList<>();

        public void h() {
            items.clear();
            f = null;
            l = null;
            q = null;
        }

        public Result a() {
            return new Result(new ArrayList<>(items), q);
        }
    }

    public static final class Listeners {
        public final CopyOnWriteArrayList<Object> events = new CopyOnWriteArrayList<>();

        public void e(int eventFlag, Object event) {
            events.add(event);
        }
    }

    public static final class Tracker {
        public final long a = android.os.SystemClock.elapsedRealtime();
        public String d;
        public final MetricsSession e = new MetricsSession();

        /** Sets the final state on the event: succeeded (1) or failed (2). */
        public void d(EditingEndedEvent.Builder builder, Result result, boolean success) {
            builder.setErrorCode(success ? EditingEndedEvent.ERROR_CODE_NONE : EditingEndedEvent.ERROR_CODE_FAILED_RUNTIME_CHECK);
        }
    }

    public static final class MetricsSession implements AutoCloseable {
        public EditingSession a;
        public boolean b;

        @Override
        public void close() {
            if (a != null) a.close();
        }
    }
}
