// Stand-in for CameraX's VideoEncoderConfigVideoProfileResolver (R8-renamed o.f1_2): a config from an encoder profile.
package o;

import java.util.function.Supplier;

public final class f1_2 implements Supplier<Object> {
    final Object mimeType, timebase, videoSpec, size, profile, dynamicRange, frameRate;

    public f1_2(Object mimeType, Object timebase, Object videoSpec, Object size, Object profile, Object dynamicRange, Object frameRate) {
        this.mimeType = mimeType;
        this.timebase = timebase;
        this.videoSpec = videoSpec;
        this.size = size;
        this.profile = profile;
        this.dynamicRange = dynamicRange;
        this.frameRate = frameRate;
    }

    @Override
    public Object get() {
        return new p0.c_2(mimeType, timebase, videoSpec, size, profile, p0.d_2.d, dynamicRange, frameRate, null, null);
    }
}
