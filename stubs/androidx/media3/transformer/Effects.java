// Stand-in for Media3's transformer Effects: the audio processors and video effects of an item.
package androidx.media3.transformer;

import androidx.media3.common.Effect;

import java.util.List;

public final class Effects {
    public final List<?> audioProcessors;
    public final List<? extends Effect> videoEffects;

    public Effects(List<?> audioProcessors, List<? extends Effect> videoEffects) {
        this.audioProcessors = audioProcessors;
        this.videoEffects = videoEffects;
    }
}
