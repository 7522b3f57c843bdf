package com.solriza.planitearth;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Writes one value derived from the sensor geometry through the driver;
 * {@code mode} picks the value (0 = binned height, 1 = scaled width, else read mode).
 */
public final class GainRegisterWriter implements Function0<Unit> {
    public final int mode;
    public final Asi6200Camera driver;
    public final SensorGeometry settings;

    public GainRegisterWriter(Asi6200Camera driver, SensorGeometry settings, int mode) {
        this.mode = mode;
        this.driver = driver;
        this.settings = settings;
    }

    @Override
    public final Unit invoke() {
        switch (mode) {
            case 0: {
                int binned = settings.readoutHeight();
                driver.writeRegister16(0xBD, 0x08, binned);
                break;
            }
            case 1: {
                // The width is scaled by readoutBin: width 1000 with factor 2 writes 2000.
                int width = settings.width * settings.readoutBin();
                driver.writeRegister16(0xBD, 0x04, width);
                break;
            }
            default: {
                // Binned modes pick one of two values by bin, and unbinned uses a third.
                int read = settings.usesHardwareBin() ? (settings.bin == 3 ? 0x1B : 0x1D) : 0x31;
                driver.writeRegister16(0xBD, 0x06, read);
                break;
            }
        }
        // Every mode writes exactly one register, then returns Unit.
        return Unit.INSTANCE;
    }
}
