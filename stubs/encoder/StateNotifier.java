// Stand-in for CameraX's encoder lambda that tells the callback of a state change (kind 0: start, 1: paused).
package encoder;

public final class StateNotifier implements Runnable {
    public final StreamCallback callback;
    public final int kind;

    public StateNotifier(StreamCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            callback.onEncodePaused();
        } else {
            callback.onEncodeStart();
        }
    }
}
