/*
 * Owns the ADS-B receiver for one activity: a single ModeSDecoder sample sink that persists across
 * readers, and the current DecoderController. startReader launches a named reader thread running a
 * mode 0 ReaderTask; requestSnapshot records the request time and answers the Flutter result from
 * a separate thread.
 */
package com.solriza.planitearth;

import android.app.Activity;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class RtlSdrAdsbReceiver {
   public static volatile boolean receiverActive;
   public DecoderController reader;
   public Thread listener;
   public volatile long lastSnapshotMillis;
   public final Activity activity;
   public final ModeSDecoder sampleSink;
   public final Object lock;

   public RtlSdrAdsbReceiver(Activity activity) {
      this.activity = activity;
      this.sampleSink = new ModeSDecoder();
      this.lock = new Object();
   }

   public final void startReader() {
      DecoderController current = this.reader;
      // A reader that is still running is reused, so repeated start calls launch only one reading
      // thread.
      if (current != null && current.running) {
         return;
      }

      Log.i("RtlSdrAdsb", "starting RTL-SDR USB reader");
      DecoderController created = new DecoderController(this.activity, this.sampleSink);
      this.reader = created;
      // The flag is set and old errors cleared before the thread exists, so a start call made
      // while this one is still finishing returns early.
      created.running = true;
      created.lastError = null;
      created.lastStatus = null;
      // kotlin's thread(start=true, isDaemon=false, ...) starts a non-daemon thread immediately,
      // and a priority of -1 keeps the default.
      created.worker = kotlin.concurrent.ThreadsKt.thread(true, false, null, "rtl-sdr-adsb-reader", -1, (kotlin.jvm.functions.Function0) new ReaderTask(created, 0));
   }

   /** Opens the first RTL-SDR through librtlsdr, reads briefly and describes the outcome. */
   public static String runNativeProbe(long frequencyHz, long sampleRateHz, int gain) {
      return RtlSdrNativeProbe.probe(frequencyHz, sampleRateHz, gain);
   }

   public final void requestSnapshot(double lat, double lng, double radiusNm, MethodChannel.Result result) {
      Log.i("RtlSdrAdsb", "snapshot requested lat=" + lat + " lng=" + lng + " radiusNm=" + radiusNm);
      // The timestamp is written before the worker starts; the MethodChannel result is answered
      // from that worker, not from this call.
      this.lastSnapshotMillis = System.currentTimeMillis();
      kotlin.concurrent.ThreadsKt.thread(true, false, null, "rtl-sdr-adsb-snapshot", -1, (kotlin.jvm.functions.Function0) new AdsbSnapshotTask(this, lat, lng, radiusNm, result));
   }
}
