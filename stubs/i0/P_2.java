// Stand-in for CameraX's surface update observer (R8-renamed i0.P_2).
package i0;

public final class P_2 {
}
