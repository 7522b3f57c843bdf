package com.solriza.planitearth;

public final class ScheduleTask implements Runnable {

    public final int action;

    public final DirectUvcCapture capture;

    public ScheduleTask(DirectUvcCapture capture, int action) {
        this.action = action;
        this.capture = capture;
    }

    /**
     * Runs the capture operation selected by {@code action}.
     */
    @Override
    public final void run() {
        // Any action other than 0, 1 or 2, including negatives, stops the capture.
        switch (action) {
            case 0:
                this.capture.run();
                return;
            case 1:
                this.capture.drain();
                return;
            case 2:
                this.capture.getProducer().release();
                return;
            default:
                this.capture.stop();
                return;
        }
    }
}
