/*
 * Precomputed tables scale each byte value 0 to 255 by three fixed weights in 16.16 fixed point,
 * filled once at class initialization. A helper reads one unsigned byte from a row-strided buffer.
 */
package app.device2;

import java.nio.ByteBuffer;

public abstract class YuvToRgbTables {
    public static final int[] bTable;
    public static final int[] gTable;
    public static final int[] yTable;

    // Luma weights in 16.16 fixed point.
    static {
        int[] yValues = new int[256];
        for (int i = 0; i < 256; ++i) {
            // The cast truncates; for i = 255, 255*0.257*65536 = 4294901.76 becomes 4294901, and
            // shifting that right by 16 gives 65.
            yValues[i] = (int) (i * 0.257 * 65536);
        }
        yTable = yValues;

        int[] gValues = new int[256];
        for (int i = 0; i < 256; ++i) {
            gValues[i] = (int) (i * 0.504 * 65536);
        }
        gTable = gValues;

        int[] bValues = new int[256];
        for (int i = 0; i < 256; ++i) {
            bValues[i] = (int) (i * 0.098 * 65536);
        }
        bTable = bValues;
    }

    /**
     * Reads at y*stride + x with absolute get, so the buffer position is unchanged. For example,
     * stride 640, x 3, y 2 reads index 1283, and masking returns 0 to 255 instead of a negative
     * byte.
     */
    public static final int getPixelByte(int stride, int x, ByteBuffer byteBuffer, int y) {
        return byteBuffer.get(y * stride + x) & 0xFF;
    }
}
