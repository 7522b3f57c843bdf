// Stand-in for CameraX's capture session: the target requests are submitted to, and whether it is closed.
package capture;

import config.CaptureRequest;

public class CaptureSession {
    public final Target target;
    public volatile boolean closed;

    public CaptureSession(Target target) {
        this.target = target;
    }

    public interface Target {
        void submit(CaptureRequest request);
    }
}
