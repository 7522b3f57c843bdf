/*
 * A stateless TimerTask that calls AppIntegrityState.tick each time the timer fires it.
 */
package app.device2;

import java.util.TimerTask;

public final class PeriodicTickTask extends TimerTask {
    @Override
    public final void run() {
        AppIntegrityState.tick();
    }
}
