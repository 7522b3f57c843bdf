// Stand-in for CameraX camera2-pipe's CameraCaptureSessionWrapper: the capture session type its callers hold.
package androidx.camera.camera2.pipe.compat;

public interface CameraCaptureSessionWrapper {
}
