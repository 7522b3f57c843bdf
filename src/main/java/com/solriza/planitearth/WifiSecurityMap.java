/*
 * Table from WifiSecurity ordinal to switch case number: OPEN 1, WPA3 2 and WPA2 3. Each entry is
 * guarded, so a missing constant skips only that entry and leaves it 0.
 */
package com.solriza.planitearth;

public abstract class WifiSecurityMap {
    public static final int[] $SwitchMap$com$solriza$planitearth$WifiSecurity;

    static {
        int[] iArr = new int[WifiSecurity.values().length];
        try {
            iArr[WifiSecurity.OPEN.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[WifiSecurity.WPA3.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[WifiSecurity.WPA2.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$solriza$planitearth$WifiSecurity = iArr;
    }
}
