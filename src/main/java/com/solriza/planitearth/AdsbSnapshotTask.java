/*
 * Answers one Flutter method call with a snapshot of nearby aircraft from an ADS-B receiver. The
 * constructor captures the receiver, reference position, radius and pending result. invoke then
 * takes the receiver's lock and points the Mode S decoder at that position. It makes sure the
 * reader and a watchdog thread are running, then polls the decoder every 250 ms. Each path that
 * leaves the loop posts one reply to the UI thread: the aircraft list, an empty-snapshot reply or
 * an error.
 */
package com.solriza.planitearth;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

public final class AdsbSnapshotTask implements kotlin.jvm.functions.Function0<Object> {
    public final RtlSdrAdsbReceiver receiver;
    public final double lat;
    public final double lon;
    public final double radiusNm;
    public final MethodChannel.Result result;

    public AdsbSnapshotTask(RtlSdrAdsbReceiver receiver, double lat, double lon, double radiusNm, MethodChannel.Result result) {
        this.receiver = receiver;
        this.lat = lat;
        this.lon = lon;
        this.radiusNm = radiusNm;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        RtlSdrAdsbReceiver rx = this.receiver;
        double lat = this.lat;
        double lon = this.lon;
        double radiusNm = this.radiusNm;
        MethodChannel.Result result = this.result;
        // rx.lock is held for the whole poll, up to 25 s, so snapshot tasks sharing this receiver
        // run one after another instead of overlapping.
        synchronized (rx.lock) {
            long startMs = System.currentTimeMillis();
            ModeSDecoder modeSDecoder = rx.sampleSink;
            // Both coordinates are written inside the decoder's monitor, so code reading them
            // under the same monitor sees them as a pair.
            synchronized (modeSDecoder) {
                modeSDecoder.refLatitude = lat;
                modeSDecoder.refLongitude = lon;
            }
            rx.startReader();
            Thread thread = rx.listener;
            // A watchdog thread is started only when none exists or the previous one has died, so
            // repeated snapshots do not pile up watchdogs.
            if (thread == null || !thread.isAlive()) {
                rx.listener = kotlin.concurrent.ThreadsKt.thread(true, false, null, "rtl-sdr-adsb-watchdog", -1, (kotlin.jvm.functions.Function0) new TemperatureReader(rx, 7));
            }
            // The controller is read once before polling, so a reader replaced during the loop is
            // not seen here; only this captured instance is stopped on error.
            DecoderController controller = rx.reader;
            // Timing example: if planes appear at 3 s the reply goes out at about 8 s; if they
            // first appear at 12 s it goes out on the next poll; if none appear, the deadline
            // branch replies at 25 s.
            long deadlineMs = startMs + 25000L;
            // Poll until aircraft have been collected for at least 8 s or the deadline passes.
            while (true) {
                try {
                    if (System.currentTimeMillis() >= deadlineMs) {
                        // At the deadline a recorded controller error takes precedence over the
                        // empty reply, and the worker is stopped and rx.reader cleared before the
                        // error is posted.
                        String lastError = controller != null ? controller.lastError : null;
                        if (lastError != null) {
                            Log.w("RtlSdrAdsb", "snapshot returning error code=" + controller.lastStatus + " message=" + lastError);
                            controller.stopWorker();
                            rx.reader = null;
                            rx.activity.runOnUiThread(new DispatchRunnable(result, controller, lastError, 7));
                        } else {
                            Log.i("RtlSdrAdsb", "snapshot returning no planes; stats=" + rx.sampleSink.status());
                            rx.activity.runOnUiThread(new SnapshotReplyRunnable(result, rx, lat, lon, radiusNm, startMs));
                        }
                        break;
                    }
                    ModeSDecoder modeSDecoder2 = rx.sampleSink;
                    ArrayList arrayList = modeSDecoder2.getAircraft(lat, lon, radiusNm, startMs, true);
                    // A non-empty list is still held back until 8 s have passed, so early polls
                    // never reply before then.
                    if (!arrayList.isEmpty() && System.currentTimeMillis() - startMs >= 8000L) {
                        Log.i("RtlSdrAdsb", "snapshot returning " + arrayList.size() + " planes");
                        rx.activity.runOnUiThread(new DeferredCallback(result, arrayList, 9));
                        break;
                    }
                    Thread.sleep(250L);
                } catch (Exception err) {
                    Log.e("RtlSdrAdsb", "snapshot failed", err);
                    if (controller != null) {
                        controller.stopWorker();
                    }
                    rx.reader = null;
                    rx.activity.runOnUiThread(new ErrorReplyRunnable(result, err, 3));
                    break;
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
