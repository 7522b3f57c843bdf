// Stand-in for CameraX's VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk: a device quirk, looked up by its class.
package androidx.camera.video.internal.compat.quirk;

public class VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk {
}
