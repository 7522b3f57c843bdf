/*
 * Builds a read-only list of supported pixel format codes in a fixed order: RAW8 always, RAW16
 * when requested, then RGB24 and MONO8 together.
 */
package app.device2;

public final class PixelFormats {
    /**
     * For example, withColor true and withRaw16 false give [0, 2, 3].
     */
    public static java.util.List supportedFormats(boolean withColor, boolean withRaw16) {
        java.util.List listNewList = kotlin.collections.CollectionsKt.createListBuilder();
        listNewList.add(Integer.valueOf(PixelFormat.RAW8.getCode()));
        if (withRaw16) {
            listNewList.add(Integer.valueOf(PixelFormat.RAW16.getCode()));
        }
        if (withColor) {
            listNewList.add(Integer.valueOf(PixelFormat.RGB24.getCode()));
            listNewList.add(Integer.valueOf(PixelFormat.MONO8.getCode()));
        }
        return kotlin.collections.CollectionsKt.build(listNewList);
    }
}
