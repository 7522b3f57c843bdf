/*
 * Precomputes byte-indexed luma weight tables and reads single bytes from a packed plane.
 */
package com.solriza.planitearth;

import java.nio.ByteBuffer;

public abstract class YuvTables {
    // 16.16 fixed-point luma contributions of the red, green and blue components
    public static final int[] redToLuma;
    public static final int[] greenToLuma;
    public static final int[] blueToLuma;

    static {
        int[] red = new int[256];
        int index = 0;
        for (int i = 0; i < 256; i++) {
            // Each entry truncates toward zero; red[255] is 4294901, whose top 16 bits give 65.
            red[i] = (int) (i * 0.257 * 65536);
        }
        redToLuma = red;
        int[] green = new int[256];
        for (int i = 0; i < 256; i++) {
            green[i] = (int) (i * 0.504 * 65536);
        }
        greenToLuma = green;
        int[] blue = new int[256];
        for (; index < 256; index++) {
            blue[index] = (int) (index * 0.098 * 65536);
        }
        blueToLuma = blue;
    }

    public static final int pixelAt(int stride, int column, ByteBuffer buffer, int row) {
        // The offset is row * stride + column; for example, row 2, stride 640, column 5 reads byte
        // 1285. The mask returns 0..255 rather than a signed byte.
        return buffer.get(row * stride + column) & 0xff;
    }
}
