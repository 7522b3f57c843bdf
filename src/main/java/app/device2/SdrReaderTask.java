/*
 * Opens an RTL-SDR, streams samples into the owning ErrorInfo's sampleSink until running is
 * cleared, and records any failure on that same state. When CaptureFactory.shouldUseUsb holds, it
 * streams through a UsbStreamer and gives it mode 1 and mode 2 instances of this class to read the
 * running flag. Otherwise it reads through the native probe in a loop. Every exit path sets
 * running to false, so a later startReader can replace the state.
 */
package app.device2;

import android.util.Log;

import com.solriza.planitearth.RtlSdrNativeProbe;

import kotlin.Unit;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import text.SampleForwarder;

import java.io.IOException;

public final class SdrReaderTask implements Function0 {
    public final int mode;
    public final ErrorInfo owner;

    public SdrReaderTask(ErrorInfo errorInfo, int i) {
        this.mode = i;
        this.owner = errorInfo;
    }

    // Mode 0 runs the reader loop; the other modes report whether the reader is still running.
    @Override
    public final Object invoke() {
        boolean running;
        switch (this.mode) {
            case 0: {
                ErrorInfo state = this.owner;
                UsbSdrHandle handle = null;
                AutoCloseable closeable = null;
                try {
                    if (CaptureFactory.shouldUseUsb(state.activity)) {
                        // The mode 1 callback lets the streamer read state.running while it works.
                        UsbStreamer streamer = CaptureFactory.openStreamer(state.activity, new SdrReaderTask(state, 1));
                        closeable = streamer;
                        try {
                            streamer.stream(new SdrReaderTask(state, 2), new SampleForwarder(state, 2));
                        } catch (Throwable ex) {
                            // closeFinally closes the streamer and adds any close failure to ex as
                            // suppressed. ex is then rethrown to the outer catch to be classified.
                            AutoCloseableKt.closeFinally(streamer, ex);
                            throw ex;
                        }
                        // On a normal return the streamer is closed with no cause, so a close
                        // failure is thrown into the outer catch.
                        AutoCloseableKt.closeFinally(streamer, null);
                    } else {
                        Log.i("RtlSdrAdsb", "reader opening native librtlsdr device");
                        handle = RtlSdrNativeProbe.INSTANCE.openReader(state.activity);
                        closeable = handle;
                        Log.i("RtlSdrAdsb", "native librtlsdr configured; entering read loop");
                        // One 256 KiB buffer is reused for every read, so onSamples gets count to
                        // know how many leading bytes are valid before the next read overwrites
                        // them.
                        byte[] buffer = new byte[262144];
                        int consecutiveZeroOrNegative = 0;
                        while (state.running) {
                            int count = RtlSdrNativeProbe.readProbe(handle.nativeHandle, buffer);
                            // Zero and negative counts add to the counter, and any positive count
                            // resets it.
                            if (count > 0) {
                                consecutiveZeroOrNegative = 0;
                                state.sampleSink.onSamples(count, buffer);
                            } else {
                                consecutiveZeroOrNegative += 1;
                                // Logs on the first failed read and on every 1000th after it. If
                                // reads fail from the start, warnings appear at 1, 1000, 2000,
                                // 3000, 4000 and 5000, and the throw below follows the 5000th.
                                if (consecutiveZeroOrNegative == 1 || consecutiveZeroOrNegative % 1000 == 0) {
                                    Log.w("RtlSdrAdsb", "bulkTransfer returned " + count + " consecutive=" + consecutiveZeroOrNegative);
                                }
                                // After 5000 zero or negative reads in a row the reader gives up. The
                                // message contains "samples", so errorKind becomes read_failed.
                                if (consecutiveZeroOrNegative >= 5000) {
                                    throw new IOException("librtlsdr did not return samples after " + consecutiveZeroOrNegative + " attempts");
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                    try {
                        // A null message is replaced by a default that matches none of the
                        // keywords below, so such a failure is classified as server.
                        String message = ex.getMessage();
                        if (message == null) {
                            message = "RTL-SDR USB read failed";
                        }
                        Log.e("RtlSdrAdsb", "reader failed: " + message, ex);
                        state.errorMessage = message;
                        // The tests run in order, ignoring case, and the first match wins. A
                        // message like "permission denied reading samples" becomes
                        // permission_denied even though it also mentions samples.
                        state.errorKind = StringsKt.contains(message, "permission", true) ? "permission_denied" :
                                StringsKt.contains(message, "No RTL-SDR", true) ? "no_device" :
                                        StringsKt.contains(message, "samples", true) ? "read_failed" : "server";
                        state.running = false;
                    } finally {
                        Log.i("RtlSdrAdsb", "reader closing USB SDR device");
                        try {
                            if (closeable != null) {
                                com.mapbox.common.a_2.x(closeable);
                            }
                        } finally {
                            state.running = false;
                        }
                    }
                    // The failure is reported through errorMessage and errorKind on the state
                    // rather than thrown out of the reader thread.
                    return Unit.INSTANCE;
                }
                Log.i("RtlSdrAdsb", "reader closing USB SDR device");
                try {
                    // Only the native path still holds an open handle here.
                    if (handle != null) {
                        com.mapbox.common.a_2.w(handle);
                    }
                } finally {
                    // Cleared in finally so the state shows stopped even if closing the handle
                    // throws.
                    state.running = false;
                }
                return Unit.INSTANCE;
            }
            // Mode 1 and the default behave the same, returning the running flag boxed as a
            // Boolean.
            case 1:
                running = this.owner.running;
                break;
            default:
                running = this.owner.running;
                break;
        }
        return running;
    }
}
