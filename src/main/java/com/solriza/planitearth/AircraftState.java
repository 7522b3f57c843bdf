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

    public final Map<String, Object> toMap(long nowMs) {
        long age = 0;
        z9.g_2[] pairs = new z9.g_2[11];
        pairs[0] = new z9.g_2("hex", this.hex);
        // Missing position or altitude values are put into the map as nulls.
        pairs[1] = new z9.g_2("lat", this.latitude);
        pairs[2] = new z9.g_2("lng", this.longitude);
        pairs[3] = new z9.g_2("altBaroFt", this.altitudeBaro);
        pairs[4] = new z9.g_2("gsKt", Double.valueOf(this.groundSpeed));
        pairs[5] = new z9.g_2("trackDeg", Double.valueOf(this.track));
        pairs[6] = new z9.g_2("vsFtMin", Double.valueOf(this.verticalRate));
        pairs[7] = new z9.g_2("callsign", this.callsign);
        pairs[8] = new z9.g_2("category", this.category);
        pairs[9] = new z9.g_2("cprSource", this.cprSource);
        // If lastPosMs is after nowMs the age is reported as 0. Example: a 2500 ms gap gives
        // posAgeSec 2.5.
        long elapsed = nowMs - this.lastPosMs;
        if (elapsed >= 0) {
            age = elapsed;
        }
        pairs[10] = new z9.g_2("posAgeSec", Double.valueOf(age / 1000.0d));
        return A9.A_2.f(pairs);
    }

    public AircraftState(String hex) {
        this.hex = hex;
        this.createdMs = System.currentTimeMillis();
    }
}
