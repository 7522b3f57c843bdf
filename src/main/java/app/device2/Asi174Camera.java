/*
 * Drives the camera sensor with USB control transfers on the connection held by the
 * ExposureSettings object. writeRegister sends a host-to-device request with no data and throws
 * unless the transfer reports 0 bytes. setPowerState either writes a register directly or, on
 * newer firmware, reads one byte and writes it back with one bit changed. stop runs three writes
 * in a fixed order and keeps going past failures, folding them into one message. The constructor
 * checks the firmware version once, and both setPowerState and writeRegister depend on it.
 */
package app.device2;

import kotlin.collections.CollectionsKt;
import kotlin.Result;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class Asi174Camera {
    /**
     * Order matters if the list is replayed: the 182/512 request appears twice, first with 1 and
     * then with 0, and the 192/188 read precedes each 189 write.
     */
    public static final List initCommands = CollectionsKt.listOf(new ControlRequest[]{
            new ControlRequest(170, 0, 0),
            new ControlRequest(192, 188, 0, 0, 1),
            new ControlRequest(189, 0, 49),
            new ControlRequest(182, 512, 1),
            new ControlRequest(169, 0, 0),
            new ControlRequest(182, 512, 0),
            new ControlRequest(192, 188, 0, 0, 1),
            new ControlRequest(189, 0, 33)});

    public final ExposureSettings device;
    public final Function1 delayFn;

    public final int firmwareVersion;

    /**
     * firmwareVersion must fit in 0..255; for example 256 or -1 throws IllegalArgumentException
     * before any field is assigned.
     */
    public Asi174Camera(ExposureSettings exposureSettings, int firmwareVersion) {
        com.mapbox.maps.mapbox_maps.d_2 delayFn = new com.mapbox.maps.mapbox_maps.d_2(19);
        if (firmwareVersion < 0 || firmwareVersion >= 256) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.device = exposureSettings;
        this.delayFn = delayFn;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Below firmware 18 the state goes straight to register 530 as 1 or 0. From 18 on it reads one
     * byte with request 188 and writes it back through request 189. For example, a current byte of
     * 0x23 becomes 0x33 when enabled and stays 0x23 when disabled.
     */
    public final void setPowerState(boolean enabled) {
        int version = this.firmwareVersion;
        if (version < 18) {
            writeRegister(182, 530, enabled ? 1 : 0);
            return;
        }
        byte[] buffer = new byte[1];
        // The read must return exactly one byte, and otherwise nothing is written; the 500 ms
        // timeout applies to the read only.
        if (this.device.connection.controlTransfer(192, 188, 0, 0, buffer, 1, 500) != 1) {
            throw new IllegalStateException("ASI174 FPGA read failed");
        }
        byte current = buffer[0];
        // From firmware 18 on, the flag is bit 4 of the FPGA byte.
        writeRegister(189, 0, enabled ? (current & 0xFF) | 16 : current & 255 & (-17));
    }

    /**
     * Each of the three steps runs even if an earlier one threw, so one failing transfer does not
     * skip the rest. The exceptions are dropped: the method returns null when all three succeed
     * and a single message otherwise. Power is set to true here, not false.
     */
    public final String stop() {
        Object unit = Unit.INSTANCE;
        boolean failed = false;
        Object result;
        try {
            setPowerState(true);
            result = unit;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        if (result instanceof Result.Failure) {
            failed = true;
        }
        try {
            writeRegister(182, 512, 1);
            result = unit;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        if (result instanceof Result.Failure) {
            failed = true;
        }
        try {
            writeRegister(170, 0, 0);
            result = unit;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        if (result instanceof Result.Failure) {
            failed = true;
        }
        if (failed) {
            return "ASI174 sensor stop failed";
        }
        return null;
    }

    public final void writeRegister(int request, int value, int index) {
        // Requests 169 and 170 wait 200 ms and every other request waits 500 ms. Any return other
        // than 0, including a negative error code, throws.
        int timeout = (request == 169 || request == 170) ? 200 : 500;
        if (this.device.connection.controlTransfer(64, request, value, index, null, 0, timeout) != 0) {
            throw new IllegalStateException("ASI174 sensor write failed");
        }
    }
}
