/*
 * Immutable value of integer lat, lng and a millisecond time, compared on all three fields, so
 * frames behave as keys in hash maps and sets.
 */
package com.solriza.planitearth;

public final class CprFrame {
  public final int lat;
  public final int lng;
  public final long timeMs;

  public CprFrame(final int lat, final int lng, final long timeMs) {
    this.lat = lat;
    this.lng = lng;
    this.timeMs = timeMs;
  }

  @Override
  public final int hashCode() {
    // Expanded form of ((lat*31 + lng)*31 + hash(timeMs)), which agrees with equals.
    return Integer.hashCode(this.lat) * 31 * 31 +
            Integer.hashCode(this.lng) * 31 +
            Long.hashCode(this.timeMs);
  }

  @Override
  public final String toString() {
    return "CprFrame(lat=" + this.lat + ", lng=" + this.lng + ", timeMs=" + this.timeMs + ")";
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CprFrame)) {
      return false;
    }
    final CprFrame cprFrame = (CprFrame)o;
    if (this.lat != cprFrame.lat) {
      return false;
    }
    if (this.lng != cprFrame.lng) {
      return false;
    }
    return this.timeMs == cprFrame.timeMs;
  }
}
