/*
 * Starts the RTL-SDR reader on its own thread and runs each snapshot request on a further thread.
 * Reader state lives in the ErrorInfo held in reader: its running flag, error message, error kind
 * and thread. SdrReaderTask mode 0 runs the read loop on that state and feeds samples to the
 * shared sampleSink.
 */
package app.device2;

import android.app.Activity;
import android.util.Log;

import kotlin.concurrent.ThreadsKt;
import io.flutter.plugin.common.MethodChannel;
import session.SessionHandle;

public final class RtlSdrAdsbController {
    public static volatile boolean enabled;
    public final Activity activity;
    public final SampleReceiver sampleSink;
    public ErrorInfo reader;
    public volatile long lastSnapshotMillis;
    public final Object readerLock = new Object();
    public SessionHandle sessionState;

    public RtlSdrAdsbController(Activity activity) {
        this.activity = activity;
        this.sampleSink = new SampleReceiver();
    }

    public final void startReader() {
        ErrorInfo current = reader;
        // A reader whose running flag is still true is left alone, so repeated calls keep a single
        // reader. One that has stopped or failed is replaced by fresh state.
        if (current != null && current.running) return;
        Log.i("RtlSdrAdsb", "starting RTL-SDR USB reader");
        final ErrorInfo state = new ErrorInfo(activity, sampleSink);
        reader = state;
        // Set before the thread starts so that the read loop's while (state.running) is entered.
        state.running = true;
        state.errorMessage = null;
        state.errorKind = null;
        state.thread = ThreadsKt.thread(true, false, null, "rtl-sdr-adsb-reader", -1, new SdrReaderTask(state, 0));
    }

    public final void requestSnapshot(double lat, double lng, double radiusNm, MethodChannel.Result result) {
        Log.i("RtlSdrAdsb", "snapshot requested lat=" + lat + " lng=" + lng + " radiusNm=" + radiusNm);
        lastSnapshotMillis = System.currentTimeMillis();
        // Each call starts a new thread, so overlapping requests run concurrently. The timestamp
        // is written before the thread starts.
        ThreadsKt.thread(true, false, null, "rtl-sdr-adsb-snapshot", -1, new SnapshotTask(this, lat, lng, radiusNm, result));
    }
}
