// Stand-in for CameraX's PrematureEndOfStreamVideoQuirk: a device quirk, looked up by its class.
package androidx.camera.video.internal.compat.quirk;

public class PrematureEndOfStreamVideoQuirk {
}
