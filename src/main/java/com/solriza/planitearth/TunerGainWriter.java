package com.solriza.planitearth;

import java.util.List;

public final class TunerGainWriter implements O9.a_2 {
   public final int firstGain;
   public final int secondGain;
   public final n1.t_2 writer;

   public TunerGainWriter(int firstGain, int secondGain, n1.t_2 writer) {
      this.firstGain = firstGain;
      this.secondGain = secondGain;
      this.writer = writer;
   }

   @Override
   public final Object invoke() {
      n1.t_2 writer = this.writer;
      // x * 1342208 >>> 19 is about x * 2.56, so gain 100 becomes 256. Registers 13 and 14 are
      // always written as 128.
      z9.g_2[] entries = {
         new z9.g_2(12, this.firstGain * 1342208 >>> 19),
         new z9.g_2(13, 128),
         new z9.g_2(14, 128),
         new z9.g_2(15, this.secondGain * 1342208 >>> 19)
      };

      for (z9.g_2 entry : (List<z9.g_2>) A9.m_2.i(entries)) {
         int register = ((Number) entry.a).intValue();
         int value = ((Number) entry.b).intValue();
         writer.j(189, register, value);
      }

      return z9.s_2.a;
   }
}
