/*
 * Carries one int and a target, and mode picks what invoke does with them. Mode 0 writes the value
 * as two byte pairs. Mode 1 turns a gain of 0 to 700 into a fixed block of camera register writes.
 * Any other mode posts work to the host activity's UI thread.
 */
package com.solriza.planitearth;

import java.math.BigDecimal;
import java.util.List;

public final class RegisterWriteAction implements kotlin.jvm.functions.Function0 {
   public final int mode;
   public final int value;
   public final Object target;

   /**
    * This constructor always selects mode 1, the gain write.
    */
   public RegisterWriteAction(int value, Asi6200Camera target) {
      this.mode = 1;
      this.value = value;
      this.target = target;
   }

   public RegisterWriteAction(Object target, int value, int mode) {
      this.mode = mode;
      this.target = target;
      this.value = value;
   }

   @Override
   public final Object invoke() {
      switch (mode) {
         case 0: {
            Asi6200Camera writer = (Asi6200Camera) target;

            // Each register pair takes the low byte first, then the high byte.
            for (Number number : (List<Number>) (List) kotlin.collections.CollectionsKt.listOf(new Integer[]{64, 66})) {
               int register = number.intValue();
               int value = this.value;
               writer.writeRegister16(182, register, value & 255);
               // The high byte is value >>> 8 without masking, so values above 65535 send more
               // than 8 bits. For example, 4660 (0x1234) writes 52 then 18 to each pair.
               writer.writeRegister16(182, register + 1, value >>> 8);
            }

            return kotlin.Unit.INSTANCE;
         }
         case 1: {
            Asi6200Camera writer = (Asi6200Camera) target;
            int value = this.value;
            // Gains outside 0 to 700 are refused before any register is touched.
            if (value < 0 || value >= 701) {
               throw new IllegalArgumentException("Failed requirement.");
            }

            // Values from 100 upward subtract 100. For example, 200 gives fineGain 100,
            // rangeSelect 5 and rangeBits 10.
            int fineGain = value >= 100 ? value - 100 : value;
            int coarseSteps = 0;
            // The thresholds 60, 100 and 160 pick rangeSelect; rangeBits adds a 280 threshold, and
            // the final else covers 280 and above.
            int rangeSelect = value <= 60 ? 0 : value < 100 ? 4 : value < 160 ? 1 : 5;
            int rangeBits = value <= 60 ? 8 : value < 100 ? 10 : value < 160 ? 8 : value < 280 ? 10 : 12;
            // Above 460, whole steps of 60 move into coarseSteps. For example, 500 gives shifted
            // 552, low byte 40, quotient 0, a nonzero remainder and so coarseSteps 1, then
            // fineGain 500-60-100=340.
            if (value >= 461) {
               int shifted = value + 52;
               int quotient = (shifted & 0xff) * 137 >>> 13;
               coarseSteps = quotient + ((shifted - quotient * 60 & 0xff) == 0 ? 0 : 1);
               fineGain = value - coarseSteps * 60 - 100;
            }

            // pow is 10^(-fineGain/200) and attenuation is 4095*(1-pow) truncated. For example,
            // fineGain 100 gives pow about 0.316 and attenuation 2800, which splits into lowByte
            // 240 and highByte 10.
            double pow = Math.pow(10.0, fineGain / 10.0 / -20.0);
            int attenuation = (int) new BigDecimal(4095).subtract(new BigDecimal(4095).multiply(new BigDecimal(pow)))
                  .doubleValue();
            int stageGain = value >= 280 ? 35 : 17;
            int outputGain = value >= 280 ? 45 : 17;
            int lowByte = attenuation & 0xff;
            int highByte = attenuation >>> 8 & 0xff;
            kotlin.Pair[] entries = {
               new kotlin.Pair(45, rangeSelect),
               new kotlin.Pair(77, rangeBits),
               new kotlin.Pair(930, 7),
               new kotlin.Pair(931, 17),
               new kotlin.Pair(932, stageGain),
               new kotlin.Pair(933, outputGain),
               new kotlin.Pair(934, outputGain),
               new kotlin.Pair(46, lowByte),
               new kotlin.Pair(47, highByte),
               new kotlin.Pair(48, lowByte),
               new kotlin.Pair(49, highByte),
               new kotlin.Pair(62, (coarseSteps & 0xf) << 4)
            };

            // Writes follow the array order, so range settings land before the attenuation bytes
            // and the coarse-step nibble is written last.
            for (kotlin.Pair entry : (List<kotlin.Pair>) kotlin.collections.CollectionsKt.listOf(entries)) {
               writer.writeRegister16(182, ((Number) entry.getFirst()).intValue(), ((Number) entry.getSecond()).intValue());
            }

            return kotlin.Unit.INSTANCE;
         }
         default: {
            ActivityHost host = (ActivityHost) target;
            // Builds a runnable from value and host and runs it on the activity's UI thread
            // instead of the caller's.
            host.activity.runOnUiThread(new B.j_2(this.value, host, 4));
            return kotlin.Unit.INSTANCE;
         }
      }
   }
}
