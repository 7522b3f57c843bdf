/*
 * Pixel formats with integer codes 0 to 3 in declaration order, plus helpers for bytes per pixel
 * and the RGB-or-mono test.
 */
package com.solriza.planitearth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PixelFormat {
    RAW8(0),
    RAW16(1),
    RGB24(2),
    MONO8(3);

    private static final EnumEntries<PixelFormat> ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final PixelFormatCompanion Companion = new PixelFormatCompanion();
    private final int code;

    public static EnumEntries<PixelFormat> getEntries() {
        return ENTRIES;
    }

    PixelFormat(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    public final boolean isRgbOrMono() {
        return this == RGB24 || this == MONO8;
    }

    /**
     * RAW8 and MONO8 fall to the default of 1 byte. For example, a 640x480 RGB24 frame needs
     * 640*480*3 = 921600 bytes.
     */
    public final int bytesPerPixel() {
        switch (this) {
            case RAW16:
                return 2;
            case RGB24:
                return 3;
            default:
                return 1;
        }
    }
}
