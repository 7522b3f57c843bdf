/*
 * An immutable, validated description of a sensor readout: size, bit depth, binning and an FPGA
 * mode. Derived values such as readout size, blanking lines and line length come only from these
 * fields, and hardware binning counts only when bin exceeds 1.
 */
package com.solriza.planitearth;

public final class SensorGeometry {
   public final int width;
   public final int height;
   public final int bits;
   public final int bin;
   public final boolean hardwareBin;
   public final int fpgaMode;

   // Bits of defaults select the default value for bin, hardwareBin and fpgaMode.
   public SensorGeometry(int width, boolean hardwareBin, int height, int bits, int bin, int fpgaMode, int defaults) {
      // For example, defaults 0x58 forces bin 1, hardwareBin false and fpgaMode 0, whatever was
      // passed in.
      if ((defaults & 8) != 0) {
         bin = 1;
      }
      if ((defaults & 0x10) != 0) {
         hardwareBin = false;
      }
      if ((defaults & 0x40) != 0) {
         fpgaMode = 0;
      }
      this.width = width;
      this.height = height;
      this.bits = bits;
      this.bin = bin;
      this.hardwareBin = hardwareBin;
      this.fpgaMode = fpgaMode;
      // bits must be 8 or 16 and bin 1 to 4.
      if (width <= 0 || height <= 0 || !kotlin.collections.CollectionsKt.listOf(new Integer[]{8, 16}).contains(bits) || 1 > bin || bin >= 5) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      long binLong = bin;
      // Checked in long first, so the int products in the next checks cannot overflow.
      if (width * binLong > 9576L || height * binLong > 6388L) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      // The binned width must be a multiple of 8 and the binned height even; for example, width
      // 1000 at bin 2 passes (2000).
      if (width * bin % 8 != 0 || bin * height % 2 != 0) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      // Hardware binning also needs the unbinned width and height aligned, so 4788 at bin 2 with
      // hardware binning fails (4788 % 8 = 4).
      if (usesHardwareBin() && (width % 8 != 0 || height % 2 != 0)) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      if (fpgaMode != 0 && fpgaMode != 5) {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   public final int blankingLines() {
      // Hardware bin 3 gives 30, other hardware bins 32, and any software or unbinned geometry 52.
      if (usesHardwareBin()) {
         if (bin == 3) {
            return 30;
         }
         return 32;
      }
      return 52;
   }

   public final int readoutBytes() {
      // Both dimensions are multiplied by readoutBin. For example, software bin 2 with 1000x800 at
      // 8 bits gives 2000 x 1600 = 3,200,000 bytes.
      int rowPixels = readoutBin() * width;
      int pixels = readoutHeight() * rowPixels;
      return bits / 8 * pixels;
   }

   public final boolean usesHardwareBin() {
      return hardwareBin && bin > 1;
   }

   public final int lineLength() {
      // The result is picked from a six-entry table by hardware bin 3, other hardware bin, or
      // none, and by whether fpgaMode is 5.
      boolean hardware = usesHardwareBin();
      int fpgaMode = this.fpgaMode;
      if (hardware && bin == 3) {
         if (fpgaMode == 5) {
            return 224;
         }
         return 330;
      }
      if (usesHardwareBin()) {
         if (fpgaMode == 5) {
            return 365;
         }
         return 625;
      }
      if (fpgaMode == 5) {
         return 880;
      }
      return 1515;
   }

   public final int readoutBin() {
      // Hardware bin 4 still reads at 2, other hardware bins at 1, and without hardware binning
      // the full bin is used.
      boolean hardware = usesHardwareBin();
      int bin = this.bin;
      if (hardware) {
         if (bin == 4) {
            return 2;
         }
         return 1;
      }
      return bin;
   }

   public final int readoutHeight() {
      return readoutBin() * height;
   }

   @Override
   public final int hashCode() {
      int result = Integer.hashCode(width) * 31;
      result = (result + Integer.hashCode(this.height)) * 31;
      result = (result + Integer.hashCode(this.bits)) * 31;
      // A constant false hash sits between hardwareBin and fpgaMode, matching the fixed
      // highSpeed=false that toString prints; equals has no such field.
      result = (((result + Integer.hashCode(bin)) * 31 + Boolean.hashCode(hardwareBin)) * 31 + Boolean.hashCode(false)) * 31;
      return Integer.hashCode(fpgaMode) + result;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Geometry(width=").append(width).append(", height=").append(height).append(", bits=");
      builder.append(bits).append(", bin=").append(bin).append(", hardwareBin=");
      return builder.append(hardwareBin).append(", highSpeed=false, fpgaMode=").append(fpgaMode).append(")").toString();
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof SensorGeometry) {
            SensorGeometry geometry = (SensorGeometry) other;
            if (width == geometry.width && height == geometry.height && bits == geometry.bits && bin == geometry.bin
                  && hardwareBin == geometry.hardwareBin && fpgaMode == geometry.fpgaMode) {
               return true;
            }
         }
         return false;
      }
      return true;
   }
}
