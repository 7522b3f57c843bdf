/*
 * Abstract camera sensor base that hands BaseSensor a null Exposure and exposes one shared static
 * Exposure value as sensorConfig.
 */
package app.device2;

import devices.BaseSensor;

public abstract class CameraSensorBase extends BaseSensor {
    public static final Exposure sensorConfig = new Exposure(0xff00, 0x715c, 2, 0xfe00, new GeometryPatch(0x2ba, 0xb00, 0x200, 0x2b, 0x2a));

    protected CameraSensorBase() {
        super((Exposure) null);
    }
}
