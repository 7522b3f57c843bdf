/*
 * Holds seven timing parameters as an immutable value. equals compares every field, hashCode folds
 * every field with multiplier 31, and toString lists them all.
 */
package com.solriza.planitearth;

public final class Timing {
  public final float lineUs;
  public final int lineLength;
  public final int frameLength;
  public final int shutter;
  public final int ticks;
  public final int linePad;
  public final long sensorFrameUs;

  public Timing(float lineUs, int lineLength, int frameLength, int shutter, int ticks, int linePad,
      long sensorFrameUs) {
    super();
    this.lineUs = lineUs;
    this.lineLength = lineLength;
    this.frameLength = frameLength;
    this.shutter = shutter;
    this.ticks = ticks;
    this.linePad = linePad;
    this.sensorFrameUs = sensorFrameUs;
  }

  @Override
  public final int hashCode() {
    // Float.hashCode is based on the float's bits, so it agrees with the Float.compare used in
    // equals: NaN matches NaN, and 0.0 differs from -0.0.
    int result = Float.hashCode(this.lineUs);
    result = result * 31 + Integer.hashCode(this.lineLength);
    result = result * 31 + Integer.hashCode(this.frameLength);
    result = result * 31 + Integer.hashCode(this.shutter);
    result = result * 31 + Integer.hashCode(this.ticks);
    result = result * 31 + Integer.hashCode(this.linePad);
    // Long.hashCode XORs the upper and lower 32 bits, so differences in either half of
    // sensorFrameUs affect the hash.
    return result * 31 + Long.hashCode(this.sensorFrameUs);
  }

  @Override
  public final String toString() {
    StringBuilder b = new StringBuilder("Timing(lineUs=");
    b.append(this.lineUs);
    b.append(", lineLength=");
    b.append(this.lineLength);
    b.append(", frameLength=");
    b.append(this.frameLength);
    b.append(", shutter=");
    b.append(this.shutter);
    b.append(", ticks=");
    b.append(this.ticks);
    b.append(", linePad=");
    b.append(this.linePad);
    b.append(", sensorFrameUs=");
    b.append(this.sensorFrameUs);
    b.append(")");
    return b.toString();
  }

  @Override
  public final boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof Timing)) {
      return false;
    }
    Timing other = (Timing) object;
    // Float.compare is used instead of == so that equals stays consistent with hashCode for NaN
    // and signed zero.
    if (Float.compare(this.lineUs, other.lineUs) != 0) {
      return false;
    }
    if (this.lineLength != other.lineLength) {
      return false;
    }
    if (this.frameLength != other.frameLength) {
      return false;
    }
    if (this.shutter != other.shutter) {
      return false;
    }
    if (this.ticks != other.ticks) {
      return false;
    }
    if (this.linePad != other.linePad) {
      return false;
    }
    return this.sensorFrameUs == other.sensorFrameUs;
  }
}
