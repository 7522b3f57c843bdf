/*
 * Lists four pixel formats, each with a fixed integer code from 0 to 3 that PixelFormats uses when
 * it builds lists of supported codes.
 */
package app.device2;

import kotlin.enums.EnumEntriesKt;

public enum PixelFormat {
    RAW8(0),
    RAW16(1),
    RGB24(2),
    MONO8(3);

    private static final kotlin.enums.EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final PixelFormats Companion = new PixelFormats();
    private final int code;

    PixelFormat(int code) {
        this.code = code;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }

    /**
     * Returns 2 for RAW16, 3 for RGB24, and 1 for RAW8 and MONO8.
     */
    public final int channelCount() {
        switch (this) {
            case RAW16:
                return 2;
            case RGB24:
                return 3;
            default:
                return 1;
        }
    }

    public final int getCode() {
        return code;
    }

    public final boolean isColor() {
        return this == RGB24 || this == MONO8;
    }
}
