// Stand-in for Media3's MimeTypes: the MIME type names used here.
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
}
