package com.solriza.planitearth;

import Y4.A5_2;

/**
 * Reordering constants is harmless: ReceiverStateSwitchMap builds its table from ordinals at load.
 */
public enum ReceiverState {
   CREATE,
   BUSY,
   RESET_REQUIRED,
   INVALID;

   private static final H9.a_2 $ENTRIES = A5_2.a(values());
}
