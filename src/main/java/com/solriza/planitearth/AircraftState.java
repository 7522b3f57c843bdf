/*
 * Mutable per-aircraft record keyed by its hex address, holding identity, position, altitude,
 * speed, track and timing stamps, which toMap flattens into an 11-entry map for the Flutter side.
 */
package com.solriza.planitearth;

import java.util.Map;

public final class AircraftState {

    public final String hex;

    public CprFrame evenFrame;

    public CprFrame oddFrame;

    public long createdMs;
    public String callsign;
    public String category;

    public double track;
    public double groundSpeed;

    public Double altitudeBaro;
    public Double latitude;
    public Double longitude;
    public double verticalRate;
    public String cprSource;
    public long lastSeenMs;
    public long lastPosMs;
    public long lastVelMs;

    /**
     * Nullable fields such as lat, lng, altBaroFt, callsign and category go into the map as null
     * rather than being left out. posAgeSec is the time since lastPosMs, floored at zero when
     * lastPosMs is ahead of nowMs; for example, nowMs 5500 and lastPosMs 3000 give 2.5.
     */
    public final Map<String, Object> toMap(long nowMs) {
        long age = 0;
        kotlin.Pair[] pairs = new kotlin.Pair[11];
        pairs[0] = new kotlin.Pair("hex", this.hex);
        pairs[1] = new kotlin.Pair("lat", this.latitude);
        pairs[2] = new kotlin.Pair("lng", this.longitude);
        pairs[3] = new kotlin.Pair("altBaroFt", this.altitudeBaro);
        pairs[4] = new kotlin.Pair("gsKt", Double.valueOf(this.groundSpeed));
        pairs[5] = new kotlin.Pair("trackDeg", Double.valueOf(this.track));
        pairs[6] = new kotlin.Pair("vsFtMin", Double.valueOf(this.verticalRate));
        pairs[7] = new kotlin.Pair("callsign", this.callsign);
        pairs[8] = new kotlin.Pair("category", this.category);
        pairs[9] = new kotlin.Pair("cprSource", this.cprSource);
        long elapsed = nowMs - this.lastPosMs;
        if (elapsed >= 0) {
            age = elapsed;
        }
        pairs[10] = new kotlin.Pair("posAgeSec", Double.valueOf(age / 1000.0d));
        return kotlin.collections.MapsKt.mapOf(pairs);
    }

    /**
     * Stamps createdMs with the wall-clock time at construction.
     */
    public AircraftState(String hex) {
        this.hex = hex;
        this.createdMs = System.currentTimeMillis();
    }
}
