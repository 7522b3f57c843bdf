/*
 * Programs exposure timing on the camera through USB control transfers. programExposure gets an
 * ExposureTiming from CaptureFactory.create and writes its fields as little-endian byte runs
 * through writeBytes. Those writes are bracketed by request 182 register 524 set to 1 and then 0.
 * The long-mode flags are switched only when the mode differs from lastTiming. Any failure clears
 * running, so every later call returns an error without touching the device, and lastTiming
 * changes only after all writes succeed. sleepWithCancel splits a wait into chunks passed to the
 * delay function.
 */
package app.device2;

import kotlin.collections.CollectionsKt;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class ExposureController {
    public final ExposureSettings device;
    public final int index;
    public final Function1 delay;
    public final int bandwidth;
    /**
     * Starts true and is cleared on the first failed programming; nothing here sets it back, so
     * recovery needs a new controller.
     */
    public boolean running;
    /**
     * Null until the first successful programExposure; null is treated like a previous short-mode
     * timing.
     */
    public ExposureTiming lastTiming;

    /**
     * index must be in 1..65535, otherwise IllegalArgumentException; running starts true.
     */
    public ExposureController(ExposureSettings exposureSettings, int index, int bandwidth) {
        com.mapbox.maps.mapbox_maps.d_2 delay = new com.mapbox.maps.mapbox_maps.d_2(21);
        if (1 > index || index >= 65536) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.device = exposureSettings;
        this.index = index;
        this.delay = delay;
        this.bandwidth = bandwidth;
        this.running = true;
    }

    // Waits in slices of at most 100000, checking for cancellation before each one.
    public static final void sleepWithCancel(ExposureAction exposureAction, ExposureController exposureController, long duration) {
        long remaining = duration;
        // Cancellation is checked before each chunk and once more at the end. For example, 250000
        // gives chunks of 100000, 100000 and 50000, while remaining goes 150000, 50000, -50000.
        // Zero or a negative duration does no delay and one check.
        while (remaining > 0) {
            if (((Boolean) exposureAction.invoke()).booleanValue()) {
                throw new CancelledException();
            }
            exposureController.delay.invoke(Math.min(remaining, 100000));
            remaining -= 100000;
        }
        if (((Boolean) exposureAction.invoke()).booleanValue()) {
            throw new CancelledException();
        }
    }

    /**
     * Returns null on success or an error string; it never throws for device failures.
     */
    public final String programExposure(long micros) {
        if (!this.running) {
            return "ASI174 exposure requires restart";
        }
        // Accepts only 32..300000000 inclusive, so 31 or 300000001 return an error before any
        // transfer.
        if (32 > micros || micros >= 300000001) {
            return "ASI174 exposure outside SDK range";
        }
        ExposureTiming create = CaptureFactory.create(this.index, this.bandwidth, micros);
        boolean longMode = create.longMode;
        int lineWord = create.lineWord;
        int frameTimeUs = create.frameTimeUs;
        int frame = create.frame;
        int shutter = create.shutter;
        try {
            if (longMode) {
                ExposureTiming previous = this.lastTiming;
                // Entering long mode, including on the first call, sets mask 64 and then 128 in
                // register 0. The line word is rewritten into registers 19 and 20 on every
                // long-mode call, between 189/1 set to 1 and 0.
                if (previous == null || !previous.longMode) {
                    setExposureFlag(0, 64, true);
                    setExposureFlag(0, 128, true);
                }
                writeExposureRegister(189, 1, 1);
                writeBytes(189, 19, lineWord, 2);
                writeExposureRegister(189, 1, 0);
            } else {
                ExposureTiming previous = this.lastTiming;
                // Leaving long mode clears the flags in reverse order, 128 then 64, and rewrites
                // the line word. A short-to-short change skips this block.
                if (previous != null && previous.longMode) {
                    setExposureFlag(0, 128, false);
                    setExposureFlag(0, 64, false);
                    writeExposureRegister(189, 1, 1);
                    writeBytes(189, 19, lineWord, 2);
                    writeExposureRegister(189, 1, 0);
                }
            }
            // Paired with the write of 0 near the end; the failure path also writes 0 so the pair
            // is not left open.
            writeExposureRegister(182, 524, 1);
            writeExposureRegister(189, 1, 1);
            // Writes frame as three bytes into registers 16, 17 and 18, inside its own 189/1
            // bracket.
            writeBytes(189, 16, frame, 3);
            writeExposureRegister(189, 1, 0);
            // Taken only when the exposure exceeds frameTimeUs by more than 100000. With
            // frameTimeUs 50000, 150001 takes this branch and 150000 does not.
            if (micros > frameTimeUs + 100000L) {
                // For base 580 the bandwidth goes to 580-582 and frame-18, capped at 1048575, goes
                // to 583-585; base 586 does the same at 586-591. For example, frame 20 writes 2.
                for (Number number : (List<Number>) CollectionsKt.listOf(new Integer[]{580, 586})) {
                    int register = number.intValue();
                    writeBytes(182, register, this.bandwidth, 3);
                    int nextRegister = register + 3;
                    int limitedFrame = frame - 18;
                    if (limitedFrame > 1048575) {
                        limitedFrame = 1048575;
                    }
                    writeBytes(182, nextRegister, limitedFrame, 3);
                }
                writeExposureRegister(182, 604, 255);
                writeExposureRegister(182, 554, 1);
            } else {
                writeExposureRegister(182, 554, 0);
            }
            writeBytes(182, 666, shutter, 2);
            writeExposureRegister(182, 524, 0);
        } catch (Exception ignored) {
            this.running = false;
            try {
                writeExposureRegister(189, 1, 0);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            try {
                writeExposureRegister(182, 524, 0);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            return "ASI174 exposure programming failed";
        }
        this.lastTiming = create;
        return null;
    }

    /**
     * Read-modify-write of one byte: it reads with request 188, clears the mask bits, then sets
     * them if asked. For example, 0x41 with mask 0x80 set becomes 0xC1, and 0x41 with mask 0x40
     * cleared becomes 0x01.
     */
    public final void setExposureFlag(int register, int mask, boolean set) {
        byte[] buffer = new byte[1];
        if (this.device.connection.controlTransfer(192, 188, register, 0, buffer, 1, 500) != 1) {
            throw new IllegalStateException("ASI174 exposure flag read failed");
        }
        writeExposureRegister(189, register, ((buffer[0] & 255) & (~mask)) | (set ? mask : 0));
    }

    // Writes the value little-endian, one byte per register.
    public final void writeBytes(int request, int startRegister, int data, int byteCount) {
        // For example, data 0x123456 with count 3 writes 0x56, 0x34 and 0x12 to start, start+1 and
        // start+2. Bytes above count are dropped, and a failure partway leaves the earlier bytes
        // written.
        for (int offset = 0; offset < byteCount; offset++) {
            writeExposureRegister(request, startRegister + offset, (data >>> (offset * 8)) & 255);
        }
    }

    /**
     * Throws unless the transfer reports exactly 0 bytes; every exposure write uses a 500 ms
     * timeout.
     */
    public final void writeExposureRegister(int request, int value, int index) {
        if (this.device.connection.controlTransfer(64, request, value, index, null, 0, 500) != 0) {
            throw new IllegalStateException("ASI174 exposure write failed");
        }
    }
}
