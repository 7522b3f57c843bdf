// Stand-in for CameraX's surface-updating holder (R8-renamed R.L0_2).
package R;

public final class L0_2 extends K0_2 {
}
