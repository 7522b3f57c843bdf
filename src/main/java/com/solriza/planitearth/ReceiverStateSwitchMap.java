/*
 * Maps each ReceiverState ordinal to a fixed branch number for switch statements. RESET_REQUIRED
 * becomes 1, BUSY 2, INVALID 3 and CREATE 4. A constant missing at run time leaves its slot at 0.
 */
package com.solriza.planitearth;

public abstract class ReceiverStateSwitchMap {
   public static final int[] $SwitchMap$com$solriza$planitearth$ReceiverState;

   static {
      // Sized from values(), so the array has one slot per constant and is indexed by ordinal.
      int[] data = new int[ReceiverState.values().length];

      try {
         data[ReceiverState.RESET_REQUIRED.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         data[ReceiverState.BUSY.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         data[ReceiverState.INVALID.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         data[ReceiverState.CREATE.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      $SwitchMap$com$solriza$planitearth$ReceiverState = data;
   }
}
