/*
 * An immutable value holding one exposure setting: the duration in microseconds, a long-mode flag,
 * and the frame, shutter and integration-line counts. Equality and hashing cover all five fields,
 * so two instances with the same numbers are interchangeable as map keys or set members.
 */
package com.solriza.planitearth;

public final class Exposure {
   public final long microseconds;
   public final boolean longMode;
   public final int frame;
   public final int shutter;
   public final int integrationLines;

   /**
    * The constructor takes frame first and microseconds second, which is not the order the fields
    * or toString use, so callers must pass arguments by position with care.
    */
   public Exposure(int frame, long microseconds, boolean longMode, int shutter, int integrationLines) {
      this.microseconds = microseconds;
      this.longMode = longMode;
      this.frame = frame;
      this.shutter = shutter;
      this.integrationLines = integrationLines;
   }

   @Override
   public final int hashCode() {
      // Uses the usual 31-multiplier fold over the fields in the order microseconds, longMode,
      // frame, shutter, integrationLines, and stays consistent with equals because both read the
      // same five fields.
      int result = (Long.hashCode(this.microseconds) * 31 + Boolean.hashCode(this.longMode)) * 31;
      result = (result + Integer.hashCode(this.frame)) * 31;
      result = (result + Integer.hashCode(this.shutter)) * 31;
      return Integer.hashCode(this.integrationLines) + result;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Exposure(microseconds=");
      builder.append(this.microseconds);
      builder.append(", longMode=");
      builder.append(this.longMode);
      builder.append(", frame=").append(this.frame).append(", shutter=").append(this.shutter);
      builder.append(", integrationLines=");
      builder.append(this.integrationLines);
      builder.append(")");
      return builder.toString();
   }

   @Override
   public final boolean equals(Object other) {
      // Compares field by field and returns false at the first difference; only an Exposure can be
      // equal.
      if (this == other) {
         return true;
      } else if (!(other instanceof Exposure)) {
         return false;
      } else {
         Exposure exposure = (Exposure) other;
         if (this.microseconds != exposure.microseconds) {
            return false;
         } else if (this.longMode != exposure.longMode) {
            return false;
         } else if (this.frame != exposure.frame) {
            return false;
         } else if (this.shutter != exposure.shutter) {
            return false;
         } else {
            return this.integrationLines == exposure.integrationLines;
         }
      }
   }
}
