// Stand-in for a connection manager's follow-up action after a failed connection: the failure is logged.
package actions;

import android.util.Log;

public class ActionRunnable implements Runnable {
    private final Object target;
    private final Throwable cause;
    private final int kind;

    public ActionRunnable(Object target, Throwable cause, int kind) {
        this.target = target;
        this.cause = cause;
        this.kind = kind;
    }

    @Override
    public void run() {
        Log.w("ConnectionManager", "connection failed", cause);
    }
}
