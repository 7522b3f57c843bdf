// Stand-in for CameraX camera2-pipe's Camera2CaptureSequenceProcessor: the processor type its callers hold.
package androidx.camera.camera2.pipe.compat;

public class Camera2CaptureSequenceProcessor {
}
