// Stand-in for WorkManager's Operation: the states an operation reports.
package androidx.work;

public interface Operation {
    State.SUCCESS SUCCESS = new State.SUCCESS();

    abstract class State {
        public static final class SUCCESS extends State {
        }

        public static final class FAILURE extends State {
            private final Throwable throwable;

            public FAILURE(Throwable throwable) {
                this.throwable = throwable;
            }

            public Throwable getThrowable() {
                return throwable;
            }
        }
    }
}
