/*
 * Runnable that closes a USB camera session's connection to a given streaming session, either
 * directly or after giving the session's io executor time to finish.
 */
package com.solriza.planitearth;

import java.util.concurrent.TimeUnit;

import session.StreamingSession;

// Kind 0 closes the connection at once; other kinds first wait up to 15 s for the io executor.
public final class ExecutorTask implements Runnable {

    public final int kind;
    public final UsbCameraSession session;
    public final StreamingSession streaming;

    public ExecutorTask(UsbCameraSession session, StreamingSession streaming, int kind) {
        this.kind = kind;
        this.session = session;
        this.streaming = streaming;
    }

    @Override
    public final void run() {
        // Every kind other than 0 takes the waiting path.
        switch (kind) {
            case 0:
                session.closeConnection(streaming);
                return;
            default:
                UsbCameraSession session = this.session;
                try {
                    // awaitTermination only waits and does not shut the executor down. After 15000
                    // ms it returns false, and the close goes ahead either way.
                    session.getIoExecutor().awaitTermination(15000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
                // This line runs after an interrupt as well, because the InterruptedException is
                // caught and swallowed, which leaves the thread's interrupt flag cleared.
                session.closeConnection(streaming);
                return;
        }
    }
}
