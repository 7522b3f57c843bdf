package com.solriza.planitearth;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for an RTL-SDR dongle behind librtlsdr: open succeeds only at 1090 MHz and 2 MS/s (any
 * other tuning gets handle 0), and read hands out the I/Q blocks a test queued in {@link #blocks}
 * (waiting briefly and returning 0 while none is queued), or fails with -1 once the bench's dongle
 * that open found is detached.
 */
@Implements(RtlSdrNativeProbe.class)
public class RtlSdrDongleShadow {
    public static final LinkedBlockingQueue<byte[]> blocks = new LinkedBlockingQueue<>();
    public static volatile boolean closed;
    private static volatile FakeDevice dongle;

    @Implementation
    protected static long open(int fd, long frequencyHz, long sampleRateHz, int gain) {
        closed = false;
        // The dongle that the app found: the bench's attached RTL2832U (Realtek 0bda).
        dongle = UsbBench.INSTANCE.getDevices().values().stream().filter(fake -> !fake.getDetached()
                && fake.getDevice().getVendorId() == 0x0BDA).findFirst().orElse(null);
        return frequencyHz == 1_090_000_000L && sampleRateHz == 2_000_000L ? 1L : 0L;
    }

    @Implementation
    protected static int read(long handle, byte[] buffer) throws InterruptedException {
        if (dongle != null && dongle.getDetached()) return -1;
        byte[] block = blocks.poll(20, TimeUnit.MILLISECONDS);
        if (block == null) return 0;
        System.arraycopy(block, 0, buffer, 0, block.length);
        return block.length;
    }

    @Implementation
    protected static void closeProbe(long handle) {
        closed = true;
    }
}
