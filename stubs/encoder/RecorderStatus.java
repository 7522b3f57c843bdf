// Stand-in for CameraX's EncoderImpl.InternalState.
package encoder;

public enum RecorderStatus {
    CONFIGURED,
    STARTED,
    PAUSED,
    STOPPING,
    PENDING_START,
    PENDING_START_PAUSED,
    PENDING_RELEASE,
    ERROR,
    RELEASED
}
