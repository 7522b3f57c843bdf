package com.solriza.planitearth;

import Y4.A5_2;

/**
 * Ordinals follow declaration order, and WifiSecurityMap keys its table by them.
 */
public enum WifiSecurity {
    OPEN,
    WPA2,
    WPA3;

    private static final H9.a_2 ENTRIES = A5_2.a(values());
}
