// Stand-in for CameraX's AudioStreamImpl recording callback (R8-renamed l0.i_2): hands silenced-state changes to the stream's callback.
package l0;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import java.util.List;

public final class i_2 extends AudioManager.AudioRecordingCallback {
    public final o_2.Stream stream;

    public i_2(o_2.Stream stream) {
        this.stream = stream;
    }

    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
        if (stream.h instanceof i0.C_2) ((i0.C_2) stream.h).silenced = !configs.isEmpty() && configs.get(0).isClientSilenced();
    }
}
