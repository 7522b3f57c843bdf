// Stand-in for CameraX's EncoderImpl: the fields and calls its codec callback uses.
package encoder;

import android.media.MediaCodec;
import android.util.Range;
import android.util.Rational;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import timing.InputTimebase;

public class RecorderState {
    public final String tag;
    public final Object lock = new Object();
    public final MediaCodec codec;
    public final boolean isVideoEncoder;
    public final InputTimebase inputTimebase;
    public final ArrayDeque<Range<Long>> pendingPauseRanges = new ArrayDeque<>();
    public RecorderStatus status = RecorderStatus.CONFIGURED;
    public StreamCallback callback;
    public Executor callbackExecutor;
    public Rational captureRatio;
    public Range<Long> startStopRangeUs = Range.create(Long.MAX_VALUE, Long.MAX_VALUE);
    public long totalPausedDurationUs;
    public long lastDataStopTimeUs;
    public boolean pendingStop;
    public boolean stopAtRangeEnd;
    public Future<?> stopTimeoutFuture;
    public PauseHandler pauseHandler;

    public RecorderState(String tag, MediaCodec codec, boolean isVideoEncoder, InputTimebase inputTimebase) {
        this.tag = tag;
        this.codec = codec;
        this.isVideoEncoder = isVideoEncoder;
        this.inputTimebase = inputTimebase;
    }

    public long rescaleTimestampUs(long presentationTimeUs) {
        if (captureRatio == null) return presentationTimeUs;
        return presentationTimeUs * captureRatio.getNumerator() / captureRatio.getDenominator();
    }

    /**
     * Only marks the status ERROR, whereas CameraX's EncoderImpl also posts onEncodeError to the
     * callback on its executor.
     */
    public void notifyError(int error, String message, Throwable cause) {
        status = RecorderStatus.ERROR;
    }

    public void handleEncodeError(int error, String message, Throwable cause) {
        notifyError(error, message, cause);
    }

    public void completeStop() {
        status = RecorderStatus.CONFIGURED;
    }

    public void requestKeyFrame() {
        android.os.Bundle params = new android.os.Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
    }

    public void setCodecPaused(boolean paused) {
        android.os.Bundle params = new android.os.Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, paused ? 1 : 0);
        codec.setParameters(params);
    }
}
