// Stand-in for Sceneform's FrameTime: the time of a frame and since the previous one.
package com.google.ar.sceneform;

public class FrameTime {
    private final long startNanos;
    private final long deltaNanos;

    public FrameTime(long startNanos, long deltaNanos) {
        this.startNanos = startNanos;
        this.deltaNanos = deltaNanos;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public float getDeltaSeconds() {
        return deltaNanos / 1e9f;
    }
}
