// Stand-in for Media3's Effects: the audio processors and video effects applied to one item; no export applies them.
package androidx.media3.transformer;

import java.util.List;

public final class Effects {
    public Effects(List<Object> audioProcessors, List<Object> videoEffects) {
    }
}
