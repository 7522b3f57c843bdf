/*
 * Holds one position record as public mutable fields, all set by the constructor, plus a compact
 * string form.
 */
package com.amap.location.cell.model;

public class CellRecord {
    public int accuracy;
    public long elapsed;
    public int latE6;
    public int lonE6;
    public boolean reliable;
    public int score;
    public String source;
    public long timestamp;
    public boolean valid;

    /**
     * Arguments arrive as valid, reliable, timestamp, latE6, lonE6, accuracy, score, source,
     * elapsed; latE6, lonE6, accuracy and score are all ints, so swapping them at a call site
     * compiles without error.
     */
    public CellRecord(boolean valid, boolean reliable, long timestamp, int latE6, int lonE6, int accuracy, int score, String source, long elapsed) {
        this.reliable = reliable;
        this.timestamp = timestamp;
        this.latE6 = latE6;
        this.lonE6 = lonE6;
        this.accuracy = accuracy;
        this.score = score;
        this.source = source;
        this.elapsed = elapsed;
        this.valid = valid;
    }

    @Override
    public String toString() {
        // Lists reliable, latE6, lonE6, score and elapsed separated by "@"; valid, timestamp,
        // accuracy and source are not written.
        StringBuilder sb = new StringBuilder("{");
        sb.append(this.reliable);
        sb.append("@");
        sb.append(this.latE6);
        sb.append("@");
        sb.append(this.lonE6);
        sb.append("@");
        sb.append(this.score);
        sb.append("@");
        sb.append(this.elapsed);
        sb.append('}');
        return sb.toString();
    }

}
