package com.solriza.planitearth;

import core.VoidResult;
import functions.Action;

/**
 * Writes one value derived from the sensor geometry through the driver;
 * {@code mode} picks the value (0 = binned height, 1 = scaled width, else read mode).
 */
public final class GainRegisterWriter implements Action {
    public final int mode;
    public final Asi6200Camera driver;
    public final SensorGeometry settings;

    public GainRegisterWriter(Asi6200Camera driver, SensorGeometry settings, int mode) {
        this.mode = mode;
        this.driver = driver;
        this.settings = settings;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                int binned = settings.binnedHeight();
                Asi6200Camera.writeRegister16(driver, 0xBD, 0x08, binned);
                break;
            }
            case 1: {
                // The width is scaled by binFactor: width 1000 with factor 2 writes 2000.
                int width = settings.width * settings.binFactor();
                Asi6200Camera.writeRegister16(driver, 0xBD, 0x04, width);
                break;
            }
            default: {
                // Binned modes pick one of two values by bin, and unbinned uses a third.
                int read = settings.isBinned() ? (settings.bin == 3 ? 0x1B : 0x1D) : 0x31;
                Asi6200Camera.writeRegister16(driver, 0xBD, 0x06, read);
                break;
            }
        }
        // Every mode writes exactly one register, then returns VoidResult.
        return VoidResult.INSTANCE;
    }
}
