// Stand-in for CameraX's VideoEncoderSession.VideoEncoderState (R8-renamed i0.W_2).
package i0;

public enum W_2 {
    NOT_INITIALIZED,
    INITIALIZING,
    PENDING_RELEASE,
    READY,
    RELEASED
}
