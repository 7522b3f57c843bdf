package com.solriza.planitearth;

public final class PixelFormatCompanion {

    /**
     * RAW8 is always included; wide adds RAW16, and color adds RGB24 then MONO8.
     */
    public static B9.c_2 supportedFormats(boolean color, boolean wide) {
        B9.c_2 formats = A9.m_2.d();
        formats.add(Integer.valueOf(PixelFormat.RAW8.getCode()));
        if (wide) {
            formats.add(Integer.valueOf(PixelFormat.RAW16.getCode()));
        }
        if (color) {
            formats.add(Integer.valueOf(PixelFormat.RGB24.getCode()));
            formats.add(Integer.valueOf(PixelFormat.MONO8.getCode()));
        }
        return A9.m_2.b(formats);
    }
}
