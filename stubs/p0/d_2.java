// Stand-in for CameraX's VideoEncoderDataSpace (R8-renamed p0.d_2): unspecified (d) and BT.709 (f).
package p0;

public final class d_2 {
    public static final d_2 d = new d_2(0, 0, 0);
    public static final d_2 f = new d_2(1, 1, 3);

    public final int standard, transfer, range;

    public d_2(int standard, int transfer, int range) {
        this.standard = standard;
        this.transfer = transfer;
        this.range = range;
    }
}
