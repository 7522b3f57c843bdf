// Stand-in for CameraX's AudioEncoderIgnoresInputTimestampQuirk: a marker class, never present on this device.
package androidx.camera.video.internal.compat.quirk;

public final class AudioEncoderIgnoresInputTimestampQuirk {
}
