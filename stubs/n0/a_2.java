// Stand-in for CameraX's video DeviceQuirks (R8-renamed n0.a_2): this device reports no quirks.
package n0;

public final class a_2 {
    public static final a_2 a = new a_2();

    public Object b(Class<?> quirkClass) {
        return null;
    }
}
