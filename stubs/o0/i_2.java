// Stand-in for CameraX's VideoEncoderConfigDefaultResolver (R8-renamed o0.i_2): a config without an encoder profile.
package o0;

import java.util.function.Supplier;

public final class i_2 implements Supplier<Object> {
    final Object mimeType, timebase, videoSpec, size, dynamicRange, frameRate;
    final Object profile = null;

    public i_2(Object mimeType, Object timebase, Object videoSpec, Object size, Object dynamicRange, Object frameRate) {
        this.mimeType = mimeType;
        this.timebase = timebase;
        this.videoSpec = videoSpec;
        this.size = size;
        this.dynamicRange = dynamicRange;
        this.frameRate = frameRate;
    }

    @Override
    public Object get() {
        return new p0.c_2(mimeType, timebase, videoSpec, size, profile, p0.d_2.d, dynamicRange, frameRate, null, null);
    }
}
