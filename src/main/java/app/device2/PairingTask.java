/*
 * Runs one pairing step for a session and request, chosen by mode. Mode 0 reports a
 * pairing_timeout failure. Any other value calls pair and turns an Exception from it into a
 * pairing_failed failure carrying the exception message.
 */
package app.device2;

public final class PairingTask implements Runnable {
    public final int mode;
    public final PairingSession session;
    public final PairingRequest request;

    public PairingTask(PairingSession session, PairingRequest request, int i) {
        this.mode = i;
        this.session = session;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PairingSession.fail(this.session, this.request, null, "pairing_timeout", null, 10);
                break;
            }
            default: {
                PairingSession pairingSession = this.session;
                PairingRequest pairingRequest = this.request;
                try {
                    pairingSession.pair(pairingRequest);
                } catch (Exception e) {
                    PairingSession.fail(pairingSession, pairingRequest, null, "pairing_failed", e.getMessage(), 2);
                }
                break;
            }
        }
    }
}
