/*
 * Wi-Fi security modes: open, WPA2 and WPA3.
 */
package com.solriza.planitearth;

public enum WifiSecurity {
    OPEN,
    WPA2,
    WPA3;

    private static final kotlin.enums.EnumEntries<WifiSecurity> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
