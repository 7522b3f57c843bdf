/*
 * Table from PixelFormat ordinal to switch case number: RAW16 maps to 1, RGB24 to 2 and all others
 * to 0. Each entry has its own try, so a missing constant skips only that entry.
 */
package com.solriza.planitearth;

public abstract class PixelFormatMap {
    public static final int[] $SwitchMap$com$solriza$planitearth$PixelFormat;

    static {
        int[] iArr = new int[PixelFormat.values().length];
        try {
            iArr[PixelFormat.RAW16.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[PixelFormat.RGB24.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$solriza$planitearth$PixelFormat = iArr;
    }
}
