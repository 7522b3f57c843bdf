/*
 * Drives an ASI174 sensor over USB vendor control transfers sent through a ControlSender's
 * connection. writeControl is the shared write path: it sends a request with no data and turns any
 * non-zero result into an IllegalStateException. setPowered and stopSensor are built on it. Power
 * is switched in one of two ways, chosen by channel: channels 18 and up read one byte, change one
 * bit and write it back, while lower channels get a direct write. stopSensor runs three writes
 * independently and reports failure as a message string instead of throwing.
 */
package com.solriza.planitearth;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.Result;
import kotlin.Unit;
import kotlin.ResultKt;

import java.util.List;

public final class Asi174Sensor {

    /**
     * Eight fixed commands with three or five numbers each, built once at class load into a
     * read-only list.
     */
    public static final List CONTROL_SEQUENCE = CollectionsKt.listOf(new InitCommand[]{new InitCommand(170, 0, 0),
            new InitCommand(192, 188, 0, 0, 1), new InitCommand(189, 0, 49), new InitCommand(182, 512, 1),
            new InitCommand(169, 0, 0), new InitCommand(182, 512, 0), new InitCommand(192, 188, 0, 0, 1),
            new InitCommand(189, 0, 33)});

    public final ControlSender connection;
    public final Function1 gate;
    public final int channel;

    /**
     * channel must lie in 0..255; a value such as 256 or -1 throws IllegalArgumentException, but
     * only after the fields have been assigned.
     */
    public Asi174Sensor(ControlSender connection, int channel) {
        Function1 callback = new com.mapbox.maps.mapbox_maps.d_2(19);
        this.connection = connection;
        this.gate = callback;
        this.channel = channel;
        if (channel < 0 || channel >= 256) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final void setPowered(boolean powered) {
        // Channels 18 and up use read-modify-write so only bit 16 changes and the other bits of
        // the byte are kept. Example: reading 0x05 writes 0x15 when powering and 0x05 when not.
        if (this.channel >= 18) {
            byte[] dat1 = new byte[1];
            // Request type 192 is an IN vendor transfer. Exactly one byte must come back within
            // 500 ms; a shorter read or a negative error result throws.
            int n = this.connection.connection.controlTransfer(192, 188, 0, 0, dat1, 1, 500);
            if (n != 1) {
                throw new IllegalStateException("ASI174 FPGA read failed");
            }
            int currentPowerState = dat1[0];
            // Masking with 255 turns the signed byte into 0..255, so -16 becomes 240.
            int i = currentPowerState & 255;
            if (powered) {
                i |= 16;
            } else {
                // -17 has every bit set except 16, so only that bit is cleared: 0x15 becomes 0x05.
                i &= -17;
            }
            // The new byte is sent as the index of request 189, with value 0.
            this.writeControl(189, 0, i);

        } else {
            // Lower channels use request 182 with value 530, and index 1 for on or 0 for off.
            this.writeControl(182, 530, powered ? 1 : 0);
        }
    }

    /**
     * Each step sits in its own try, so a failing step does not skip the later ones. A null return
     * means all three transfers succeeded.
     */
    public final String stopSensor() {
        // result starts as Unit, and only the third step's failure replaces it; the first two
        // steps record failure through the failed flag.
        Object result = Unit.INSTANCE;
        Object powerResult;
        try {
            this.setPowered(true);
            powerResult = result;
        } catch (Throwable e) {
            powerResult = ResultKt.createFailure(e);
        }
        boolean failed = powerResult instanceof Result.Failure;

        Object writeResult;
        try {
            this.writeControl(182, 512, 1);
            writeResult = result;
        } catch (Throwable e) {
            writeResult = ResultKt.createFailure(e);
        }
        if (writeResult instanceof Result.Failure) {
            failed = true;
        }

        try {
            this.writeControl(170, 0, 0);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }

        // Any failed step makes the whole stop fail.
        if (result instanceof Result.Failure || failed) {
            return "ASI174 sensor stop failed";
        }
        return null;
    }

    /**
     * Request type 64 is an OUT vendor transfer with no data. Requests 169 and 170 get a 200 ms
     * timeout and all others 500 ms. Success means a result of exactly 0 bytes; a negative error
     * code throws.
     */
    public final void writeControl(int request, int value, int index) {
        int timeout = (request == 169 || request == 170) ? 200 : 500;
        int result = this.connection.connection.controlTransfer(
                64,
                request,
                value,
                index,
                null,
                0,
                timeout
        );
        if (result != 0) {
            throw new IllegalStateException("ASI174 sensor write failed");
        }
    }

}
