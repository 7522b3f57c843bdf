// Stand-in for CameraX's processing capture session: the target requests are submitted to, and whether it is closed.
package processing;

import capture.CaptureSession;

public class ProcessingSession {
    public final CaptureSession.Target target;
    public volatile boolean closed;

    public ProcessingSession(CaptureSession.Target target) {
        this.target = target;
    }
}
