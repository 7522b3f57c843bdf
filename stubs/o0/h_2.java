// Stand-in for CameraX's VideoEncoderProfiles resolution (R8-renamed o0.h_2): mime type (a) and encoder profile (b).
package o0;

public final class h_2 {
    public final String a;
    public final Object b;

    public h_2(String a, Object b) {
        this.a = a;
        this.b = b;
    }

    /** No encoder profiles are known here: the default video mime type, without a profile. */
    public static h_2 c(Object dynamicRange, i0.p_2 mediaSpec, Object videoCapabilities) {
        return new h_2("video/avc", null);
    }
}
