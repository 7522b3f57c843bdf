// Stand-in for a connection manager's follow-up action after a failed connection: the failure is logged.
package actions;

import android.util.Log;

public class ActionRunnable implements Runnable {
    private final Throwable cause;

    public ActionRunnable(Object target, Throwable cause, int kind) {
        this.cause = cause;
    }

    @Override
    public void run() {
        Log.w("ConnectionManager", "connection failed", cause);
    }
}
