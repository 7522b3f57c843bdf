package com.solriza.planitearth;

public abstract class ExposureModes {
    /**
     * Shared constants; defaultMode is built with a null DateStampMode.
     */
    public static final DeviceSpec defaultMode = new DeviceSpec(1, null, 0xFE);
    public static final DeviceSpec firmwareDateMode = new DeviceSpec(2, DateStampMode.FIRMWARE_DATE, 242);
    public static final DeviceSpec fixedMode = new DeviceSpec(2, DateStampMode.FIXED, 240);
}
