/*
 * Lists four modes of channel ordering, with no data or behavior of their own.
 */
package com.solriza.planitearth;

public enum ChannelSwapMode {
    AS_IS,
    SHIFT,
    SWAP,
    SWAP_SHIFT,
    ;

    ChannelSwapMode() {
    }
}
