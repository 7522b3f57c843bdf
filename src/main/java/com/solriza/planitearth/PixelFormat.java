package com.solriza.planitearth;

import Y4.A5_2;

public enum PixelFormat {
    RAW8(0),
    RAW16(1),
    RGB24(2),
    MONO8(3);

    private static final H9.a_2 ENTRIES = A5_2.a(values());
    public static final PixelFormatCompanion Companion = new PixelFormatCompanion();
    /**
     * The stored code is what getCode and supportedFormats expose, kept separate from the ordinal.
     */
    private final int code;

    public static H9.a_2 getEntries() {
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
     * Example: 1920x1080 in RGB24 needs 1920 * 1080 * 3 = 6220800 bytes.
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
