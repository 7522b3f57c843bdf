package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a snapshot that found no positioned aircraft in range by the deadline with the aircraft
 * heard since it started, positions or not.
 */
public final class SnapshotReplyRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final RtlSdrAdsbReceiver receiver;
    public final double lat;
    public final double lon;
    public final double radiusNm;
    public final long startMs;

    public SnapshotReplyRunnable(MethodChannel.Result result, RtlSdrAdsbReceiver receiver, double lat, double lon, double radiusNm, long startMs) {
        this.result = result;
        this.receiver = receiver;
        this.lat = lat;
        this.lon = lon;
        this.radiusNm = radiusNm;
        this.startMs = startMs;
    }

    @Override
    public final void run() {
        result.success(receiver.sampleSink.getAircraft(lat, lon, radiusNm, startMs, false));
    }
}
