package com.solriza.planitearth;

public abstract class ExposureModes {
    /**
     * Shared constants; values not given take Spec's defaults (no initial 8-bit depth, no firmware
     * read, no width dating, 200 ms settle, date 25-02-18).
     */
    public static final DeviceSpec defaultMode = new DeviceSpec(1, false, false, DateStampMode.OMIT, 200, 25, 2, 18);
    public static final DeviceSpec firmwareDateMode = new DeviceSpec(2, false, true, DateStampMode.FIRMWARE_DATE, 200, 25, 2, 18);
    public static final DeviceSpec fixedMode = new DeviceSpec(2, true, true, DateStampMode.FIXED, 200, 25, 2, 18);
}
