/*
 * Lists the four receiver states, with $ENTRIES holding them in declaration order.
 */
package com.solriza.planitearth;

import kotlin.enums.EnumEntriesKt;

public enum ReceiverState {
   CREATE,
   BUSY,
   RESET_REQUIRED,
   INVALID;

   private static final kotlin.enums.EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
