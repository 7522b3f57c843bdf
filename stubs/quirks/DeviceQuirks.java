// Stand-in for CameraX's DeviceQuirks: this device reports no quirks.
package quirks;

public final class DeviceQuirks {
    public static final DeviceQuirks quirks = new DeviceQuirks();

    public <T> T get(Class<T> quirkClass) {
        return null;
    }
}
