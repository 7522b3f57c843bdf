// Stand-in for CameraX's AudioEncoderIgnoresInputTimestampQuirk: a device quirk, looked up by its class.
package androidx.camera.video.internal.compat.quirk;

public class AudioEncoderIgnoresInputTimestampQuirk {
}
