// Stand-in for CameraX's EncoderImpl.MediaCodecCallback: the state its output handling keeps.
package encoder;

import java.util.concurrent.Executor;
import timebase.TimebaseConverter;

public class FrameCallbackState {
    public final RecorderState recorder;
    public final TimebaseConverter timebaseConverter;
    public boolean codecReset;
    public boolean startNotified;
    public boolean endOfStreamReached;
    public boolean stopRequested;
    public boolean paused;
    public boolean hasFirstData;
    public boolean waitingForKeyFrame;
    public boolean isFirstOutput = true;
    public long lastReceivedTimeUs;
    public long lastSentAdjustedTimeUs;

    public FrameCallbackState(RecorderState recorder, TimebaseConverter timebaseConverter) {
        this.recorder = recorder;
        this.timebaseConverter = timebaseConverter;
    }

    public void sendEncodedData(FrameDispatch data, StreamCallback callback, Executor executor) {
        executor.execute(() -> callback.onEncodedData(data));
    }

    public void reachEndOfStream() {
        endOfStreamReached = true;
    }
}
