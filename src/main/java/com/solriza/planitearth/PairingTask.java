/*
 * Runnable that, depending on mode, either reports a pairing timeout or bonds the session's peer.
 * Failures are handed to the owning handler's finishPairing.
 */
package com.solriza.planitearth;

public final class PairingTask implements Runnable {
    public final int mode;
    public final NikonPairingHandler owner;
    public final PairingSession session;

    public PairingTask(NikonPairingHandler owner, PairingSession session, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.session = session;
    }

    /**
     * Mode 0 reports a pairing timeout; any other mode bonds the peer.
     */
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.owner.finishPairing(this.session, null, "pairing_timeout", null);
                return;
            default:
                NikonPairingHandler owner = this.owner;
                PairingSession session = this.session;
                try {
                    // Any exception from bondPeer ends the session as pairing_failed with the
                    // exception's message, which may be null; on success nothing further happens
                    // here.
                    owner.bondPeer(session);
                } catch (Exception error) {
                    owner.finishPairing(session, null, "pairing_failed", error.getMessage());
                }
                return;
        }
    }
}
