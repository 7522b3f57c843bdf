// Stand-in for WorkManager's Operation: the states an operation reports.
package androidx.work;

public interface Operation {
    State.SUCCESS SUCCESS = new State.SUCCESS();

    abstract class State {
        public static final class SUCCESS extends State {
        }

        public static final class FAILURE extends State {
            public FAILURE(Throwable throwable) {
            }
        }
    }
}
