/*
 * Holds the latest known state of one aircraft, keyed by its hex id, in public mutable fields, and
 * turns that state into a map for reporting. Apart from hex and lastSeenMillis, nothing here sets
 * the fields. toMap copies the position, motion and identity fields and adds a derived position
 * age. It leaves out the timestamps and the even and odd CPR frames.
 */
package app.device2;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class AircraftState {
    public final String hex;
    /**
     * These are boxed so they can be null before a position or altitude is known, and toMap then
     * carries null for those keys. gsKt, trackDeg and vsFtMin instead report 0.0 until they are
     * assigned.
     */
    public Double lat;
    public Double lng;
    public Double altBaroFt;
    public double gsKt;
    public double trackDeg;
    public double vsFtMin;
    public String callsign;
    public String category;
    public long lastSeenMillis;
    public long firstSeenMillis;
    public long lastMessageMillis;
    public CprFrame positionEvenFrame;
    public CprFrame positionOddFrame;
    public long lastPositionMillis;
    public String cprSource;

    /**
     * Only lastSeenMillis is set here. lastPositionMillis stays 0 until it is assigned, and until
     * then toMap reports posAgeSec as nowMillis/1000.
     */
    public AircraftState(String hex) {
        this.hex = hex;
        this.lastSeenMillis = System.currentTimeMillis();
    }

    public final Map toMap(long nowMillis) {
        // posAgeSec is derived from lastPositionMillis. It is clamped to
        // zero when nowMillis is earlier. For example, a 2500 ms difference gives 2.5.
        long positionAgeMillis = nowMillis - this.lastPositionMillis;
        if (positionAgeMillis < 0L) {
            positionAgeMillis = 0L;
        }
        double posAgeSeconds = (double) positionAgeMillis / (double) 1000;
        Pair hexPair = new Pair("hex", this.hex);
        Double lat = this.lat;
        Double lng = this.lng;
        Double altBaroFt = this.altBaroFt;
        double gsKt = this.gsKt;
        double trackDeg = this.trackDeg;
        double vsFtMin = this.vsFtMin;
        String callsign = this.callsign;
        String category = this.category;
        String cprSource = this.cprSource;
        // mapOf keeps the keys in the listed order. The map is built fresh on each call from the
        // values read into locals just above.
        final Map payload = MapsKt.mapOf(new Pair[] {
                hexPair,
                new Pair("lat", lat),
                new Pair("lng", lng),
                new Pair("altBaroFt", altBaroFt),
                new Pair("gsKt", gsKt),
                new Pair("trackDeg", trackDeg),
                new Pair("vsFtMin", vsFtMin),
                new Pair("callsign", callsign),
                new Pair("category", category),
                new Pair("cprSource", cprSource),
                new Pair("posAgeSec", posAgeSeconds)
        });
        return payload;
    }
}
