// Stand-in for CameraX's VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk: a marker class, never present on this device.
package androidx.camera.video.internal.compat.quirk;

public final class VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk {
}
