/*
 * Builds the list of format codes a camera offers: RAW8 always, RAW16 when wide, and RGB24 and
 * MONO8 when color.
 */
package com.solriza.planitearth;

public final class PixelFormatCompanion {

    /**
     * Example: color true and wide false give [0, 2, 3]; a new list is built on each call.
     */
    public static java.util.List<Integer> supportedFormats(boolean color, boolean wide) {
        java.util.List<Integer> formats = new java.util.ArrayList<>();
        formats.add(Integer.valueOf(PixelFormat.RAW8.getCode()));
        if (wide) {
            formats.add(Integer.valueOf(PixelFormat.RAW16.getCode()));
        }
        if (color) {
            formats.add(Integer.valueOf(PixelFormat.RGB24.getCode()));
            formats.add(Integer.valueOf(PixelFormat.MONO8.getCode()));
        }
        return formats;
    }
}
