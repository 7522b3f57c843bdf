package app.device2;

public final class PixelFormats {
    /**
     * RAW8 always comes first. RAW16 follows when requested, then RGB24 and MONO8 when color is
     * requested.
     */
    public static C9.c_2 supportedFormats(boolean withColor, boolean withRaw16) {
        C9.c_2 listNewList = B9.l_2.d();
        listNewList.add(Integer.valueOf(PixelFormat.RAW8.getCode()));
        if (withRaw16) {
            listNewList.add(Integer.valueOf(PixelFormat.RAW16.getCode()));
        }
        if (withColor) {
            listNewList.add(Integer.valueOf(PixelFormat.RGB24.getCode()));
            listNewList.add(Integer.valueOf(PixelFormat.MONO8.getCode()));
        }
        return B9.l_2.b(listNewList);
    }
}
