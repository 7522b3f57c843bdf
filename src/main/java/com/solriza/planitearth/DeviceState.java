/*
 * Programs exposure timing into a camera sensor through vendor USB control transfers and offers a
 * cancellable sliced wait. programExposure computes a timing, writes it through setFlag,
 * writeBytes and writeRegister, and stores it in lastTiming so the next call knows whether long
 * mode is being entered or left. A failed write clears ready, after which programExposure returns
 * an error without touching the device.
 */
package com.solriza.planitearth;

import kotlin.ResultKt;

import java.util.List;

public final class DeviceState {

    public ExposureTiming2 lastTiming;
    public final ControlSender device;
    public final int sensorId;
    public final kotlin.jvm.functions.Function1 sleeper;
    public final int gain;
    public boolean ready;
    /** The last temperature read from the sensor, in degrees C, or null before the first one. */
    public Double cachedValue;

    public DeviceState(ControlSender device, int sensorId, int gain) {
        com.mapbox.maps.mapbox_maps.d_2 defaultSleeper = new com.mapbox.maps.mapbox_maps.d_2(21);
        this.device = device;
        this.sensorId = sensorId;
        this.sleeper = defaultSleeper;
        this.gain = gain;
        // sensorId must lie in 1..65535; it is later passed to ExposureCalculator.computeTiming.
        if (!(1 <= this.sensorId && this.sensorId < 65536)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.ready = true;
    }

    /**
     * Waits in slices through the sleeper, aborting as soon as the cancel check reports true.
     */
    public static final void sleepCancellable(kotlin.jvm.functions.Function0 cancelCheck, DeviceState deviceState, long remaining) {
        // Example: remaining 250000 sleeps 100000, 100000 and 50000, checking cancel before each
        // slice and once after. Zero or negative remaining runs only the final check.
        while (remaining > 0) {
            if (((Boolean) cancelCheck.invoke()).booleanValue()) {
                throw new ExposureTimeoutException();
            }
            long slice = Math.min(remaining, 100000L);
            deviceState.sleeper.invoke(Long.valueOf(slice));
            remaining -= slice;
        }
        if (((Boolean) cancelCheck.invoke()).booleanValue()) {
            throw new ExposureTimeoutException();
        }
    }

    /**
     * Programs the sensor for the given exposure; returns null on success or an error message.
     */
    public final String programExposure(long microseconds) {
        if (!this.ready) {
            return "ASI174 exposure requires restart";
        }
        if (!(32 <= microseconds && microseconds < 300000001)) {
            return "ASI174 exposure outside SDK range";
        }
        ExposureTiming2 timing = ExposureCalculator.computeTiming(this.sensorId, this.gain, microseconds);
        boolean longMode = timing.longMode;
        int line = timing.lineWord;
        int frameUs = timing.frameTimeUs;
        int frame = timing.frame;
        int coarse = timing.shutter;
        try {
            // The line word is written when entering long mode, when already in it, or when
            // leaving it. Entering sets bits 64 and 128 of flag register 0, and leaving clears
            // them in reverse order. Each write sits between setting 189/1 to 1 and back to 0.
            if (longMode) {
                ExposureTiming2 previous = this.lastTiming;
                if (previous == null || !previous.longMode) {
                    setFlag(0, 64, true);
                    setFlag(0, 128, true);
                }
                writeRegister(189, 1, 1);
                writeBytes(189, 19, line, 2);
                writeRegister(189, 1, 0);
            } else {
                ExposureTiming2 previous2 = this.lastTiming;
                if (previous2 != null && previous2.longMode) {
                    setFlag(0, 128, false);
                    setFlag(0, 64, false);
                    writeRegister(189, 1, 1);
                    writeBytes(189, 19, line, 2);
                    writeRegister(189, 1, 0);
                }
            }
            // 182/524 is raised here and lowered at the end, framing the update. On failure the
            // catch lowers it and 189/1 on a best-effort basis, dropping their own errors.
            writeRegister(182, 524, 1);
            writeRegister(189, 1, 1);
            writeBytes(189, 16, frame, 3);
            writeRegister(189, 1, 0);
            // Only when the request exceeds the frame time by more than 100000 µs are 580 and 586
            // loaded with the gain and with frame-18 capped at 1048575, the largest 20-bit value;
            // otherwise 554 is cleared.
            if (microseconds > frameUs + 100000L) {
                for (Number registerNumber : (List<Number>) (List) kotlin.collections.CollectionsKt.listOf(new Integer[]{580, 586})) {
                    int dpc = registerNumber.intValue();
                    writeBytes(182, dpc, this.gain, 3);
                    int computeHigh = dpc + 3;
                    int computeGain = frame - 18;
                    if (computeGain > 1048575) {
                        computeGain = 1048575;
                    }
                    writeBytes(182, computeHigh, computeGain, 3);
                }
                writeRegister(182, 604, 255);
                writeRegister(182, 554, 1);
            } else {
                writeRegister(182, 554, 0);
            }
            writeBytes(182, 666, coarse, 2);
            writeRegister(182, 524, 0);
        } catch (Exception e) {
            this.ready = false;
            try {
                writeRegister(189, 1, 0);
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
            try {
                writeRegister(182, 524, 0);
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
            return "ASI174 exposure programming failed";
        }
        // lastTiming changes only after every write has succeeded.
        this.lastTiming = timing;
        return null;
    }

    public final void setFlag(int index, int flag, boolean enabled) {
        byte[] value = new byte[1];
        // Read-modify-write: a one-byte vendor IN read (type 192, request 188) fetches the current
        // value, then only the given bit changes. For example, 0x3F with flag 64 enabled becomes
        // 0x7F.
        if (this.device.connection.controlTransfer(192, 188, index, 0, value, 1, 500) != 1) {
            throw new IllegalStateException("ASI174 exposure flag read failed");
        }
        writeRegister(189, index, ((value[0] & 255) & (~flag)) | (enabled ? flag : 0));
    }

    /** Writes {@code size} bytes of {@code value}, least significant first, to consecutive registers. */
    public final void writeBytes(int register, int offset, int value, int size) {
        // Example: value 0x012345 with size 3 writes 0x45, 0x23 and 0x01 to offset, offset+1 and
        // offset+2.
        for (int index = 0; index < size; index++) {
            writeRegister(register, offset + index, (value >>> (index * 8)) & 255);
        }
    }

    public final void writeRegister(int register, int offset, int value) {
        // A vendor OUT request (type 64) with no data stage must report 0 bytes; any other result,
        // including a negative failure code, throws.
        if (this.device.connection.controlTransfer(64, register, offset, value, null, 0, 500) != 0) {
            throw new IllegalStateException("ASI174 exposure write failed");
        }
    }
}
