/*
 * Writes two gains and two fixed 128 values to registers 12 through 15 of register bank 189, in
 * that order, whenever invoked.
 */
package com.solriza.planitearth;

import java.util.List;

public final class TunerGainWriter implements kotlin.jvm.functions.Function0 {
   public final int firstGain;
   public final int secondGain;
   public final Asi6200Camera writer;

   public TunerGainWriter(int firstGain, int secondGain, Asi6200Camera writer) {
      this.firstGain = firstGain;
      this.secondGain = secondGain;
      this.writer = writer;
   }

   @Override
   public final Object invoke() {
      Asi6200Camera writer = this.writer;
      // Each gain times 1342208, shifted right by 19, is about gain*2.56 truncated; for example,
      // 100 gives 256. The product stays exact under >>> while gain is 3199 or less.
      kotlin.Pair[] entries = {
         new kotlin.Pair(12, this.firstGain * 1342208 >>> 19),
         new kotlin.Pair(13, 128),
         new kotlin.Pair(14, 128),
         new kotlin.Pair(15, this.secondGain * 1342208 >>> 19)
      };

      for (kotlin.Pair entry : (List<kotlin.Pair>) kotlin.collections.CollectionsKt.listOf(entries)) {
         int register = ((Number) entry.getFirst()).intValue();
         int value = ((Number) entry.getSecond()).intValue();
         writer.writeRegister16(189, register, value);
      }

      return kotlin.Unit.INSTANCE;
   }
}
