/*
 * Runs one of several deferred jobs chosen by kind, so a single Runnable class can be posted for
 * unrelated work. Kinds 0 and 1 finish Bluetooth events only while the socket and generation they
 * carry are still the handler's current ones. Kind 2 forwards an encoder error, and kind 3
 * processes one encoded output buffer. Any other kind runs a network job. The four slot fields
 * have no fixed type; run casts them according to kind, so a constructor must pair each kind with
 * the matching objects. Kind 3 updates shared FrameCallbackState and RecorderState fields as it
 * filters, shifts and hands on encoded frames.
 */
package com.solriza.planitearth;

import actions.CallableAction;
import checks.FrameAssertions;
import encoder.FrameCallbackState;
import encoder.FrameDispatch;
import encoder.PauseAware;
import encoder.PauseHandler;
import encoder.RecorderState;
import encoder.RecorderStatus;
import encoder.StateNotifier;
import encoder.StreamCallback;
import encoder.TimebaseSource;
import format.DurationFormat;
import guard.ConnectionGate;
import guard.GateException;
import quirks.DeviceQuirks;
import store.ConnectionSource;
import store.TaskExecutor;
import tasks.ConnectTask;
import timebase.TimebaseConverter;
import timing.InputTimebase;
import transport.ConnectionRequest;
import upload.NetworkTask;

import android.bluetooth.BluetoothSocket;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Rational;

import androidx.camera.video.internal.compat.quirk.AudioEncoderIgnoresInputTimestampQuirk;
import androidx.camera.video.internal.compat.quirk.CameraUseInconsistentTimebaseQuirk;
import androidx.camera.video.internal.compat.quirk.PrematureEndOfStreamVideoQuirk;
import androidx.camera.video.internal.compat.quirk.VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch of run: 0 to 3 have their own cases, and any other value runs the network
     * job.
     */
    public final int kind;
    /**
     * The object the job acts on: a BluetoothSerialHandler for kinds 0 and 1, a RecorderState for
     * 2, a FrameCallbackState for 3, and a NetworkTask otherwise.
     */
    public final Object owner;
    /**
     * Holds a BluetoothSocket for kinds 0 and 1, the error message for 2, a MediaCodec.BufferInfo
     * for 3, or a ConnectionRequest for the network job.
     */
    public final Object payload;
    /**
     * Holds the socket generation for kinds 0 and 1, the error code for 2, the output buffer index
     * for 3, or the request generation for the network job.
     */
    public final int param;
    /**
     * Holds received bytes for kind 0, a MethodChannel.Result for 1, a Throwable for 2, the
     * MediaCodec for 3, or a completion Runnable for the network job.
     */
    public final Object extra;

    /**
     * General constructor with kind last; it stores the slots unchanged and checks nothing, so
     * mismatched types fail only when run casts them.
     */
    public DispatchTask(Object owner, Object payload, int param, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.param = param;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Shared by kinds 0, 1 and the network job, each of which reads it from param.
        int expectedGeneration;
        byte[] data;
        switch (this.kind) {
            case 0:
                final BluetoothSerialHandler handler = (BluetoothSerialHandler) this.owner;
                BluetoothSocket socket = (BluetoothSocket) this.payload;
                expectedGeneration = this.param;
                data = (byte[]) this.extra;
                // Data from a socket that has since been replaced, or from an older generation, is
                // dropped silently; a null channel also drops it.
                if (handler.isCurrentSocket(socket, expectedGeneration)) {
                    final MethodChannel channel = handler.channel;
                    if (channel != null) {
                        channel.invokeMethod("onData", data);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                final BluetoothSerialHandler handler2 = (BluetoothSerialHandler) this.owner;
                final BluetoothSocket socket2 = (BluetoothSocket) this.payload;
                expectedGeneration = this.param;
                final MethodChannel.Result result = (MethodChannel.Result) this.extra;
                // The pending connect call gets exactly one answer here: success while the socket
                // is still current, otherwise a connect_cancelled error.
                if (handler2.isCurrentSocket(socket2, expectedGeneration)) {
                    result.success(null);
                    return;
                } else {
                    result.error("connect_cancelled", "Bluetooth connection was cancelled", null);
                    return;
                }
            case 2:
                ((RecorderState) this.owner).notifyError(this.param, (String) this.payload, (Throwable) this.extra);
                return;
            case 3:
                final FrameCallbackState state = (FrameCallbackState) this.owner;
                final MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) this.payload;
                final MediaCodec codec = (MediaCodec) this.extra;
                int bufferIndex = this.param;
                // Once the codec has been reset, a late frame is only logged and none of the steps
                // below run for it.
                if (state.codecReset) {
                    Log.w(state.recorder.tag, "Receives frame after codec is reset.");
                } else {
                    // Status ordinals 0, 7 and 8 leave the frame untouched, 1 to 6 run the full
                    // pipeline, and any other ordinal throws.
                    switch (state.recorder.status.ordinal()) {
                        case 0:
                        case 7:
                        case 8:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            final RecorderState recorder;
                            final StreamCallback callback;
                            final Executor executor;
                            // Callback and executor are read together under the recorder lock so
                            // they form a matching pair; all frame work below runs outside the
                            // lock.
                            synchronized (state.recorder.lock) {
                                recorder = state.recorder;
                                callback = recorder.callback;
                                executor = recorder.callbackExecutor;
                            }
                            // Adjust buffered presentation timestamp before processing encoded frame.
                            if (Build.VERSION.SDK_INT < 30 && recorder.isVideoEncoder) {
                                Rational rational = recorder.captureRatio;
                                // Rescaling is skipped only when a capture ratio exists with equal
                                // numerator and denominator; a null ratio or an unequal one
                                // rescales the timestamp.
                                if (!(rational != null && rational.getDenominator() == rational.getNumerator())) {
                                    info.presentationTimeUs = state.recorder.rescaleTimestampUs(info.presentationTimeUs);
                                }
                            }
                            // The first-frame notice (StateNotifier mode 0) is posted once, on the
                            // first frame to reach this point, even if that frame is later
                            // dropped. If the executor rejects it the flag stays set, so it is not
                            // retried.
                            if (!state.startNotified) {
                                state.startNotified = true;
                                try {
                                    // A null callback throws NullPointerException here, which the
                                    // RejectedExecutionException handler does not catch.
                                    Objects.requireNonNull(callback);
                                    executor.execute(new StateNotifier(callback, 0));
                                } catch (RejectedExecutionException e) {
                                    Log.e(state.recorder.tag, "Unable to post to the supplied executor.", e);
                                }
                            }
                            // Set once the buffer has been handed on; it is then not released here.
                            boolean dataSent = false;
                            // These drop checks run before any timestamp work: after end of
                            // stream, for an empty buffer, or for a codec config buffer (flag 2).
                            if (state.endOfStreamReached) {
                                Log.d(state.recorder.tag, "Drop buffer by already reach end of stream.");
                            } else if (info.size <= 0) {
                                Log.d(state.recorder.tag, "Drop buffer by invalid buffer size.");
                            } else if ((info.flags & 2) != 0) {
                                Log.d(state.recorder.tag, "Drop buffer by codec config.");
                            } else {
                                // Timebase conversion applies only when a converter exists;
                                // without one the codec's timestamp is used as it is.
                                TimebaseConverter mTimebaseConverter = state.timebaseConverter;
                                if (mTimebaseConverter != null) {
                                    long presentationTimeUs = info.presentationTimeUs;
                                    TimebaseSource mTimebaseSource = mTimebaseConverter.timebaseSource;
                                    // Detection runs once per converter; its result is cached in
                                    // detectedTimebase and reused for every later frame.
                                    if (mTimebaseConverter.detectedTimebase == null) {
                                        InputTimebase codecTimebase = mTimebaseConverter.codecTimebase;
                                        InputTimebase detectedTimebase;
                                        boolean detectTimebase = false;
                                        boolean cameraUseInconsistentTimebase = false;
                                        // Detect the actual input timebase when the camera may report an
                                        // inconsistent one; otherwise the codec timebase is used as is.
                                        if (mTimebaseConverter.inconsistentTimebaseQuirk != null) {
                                            // With the quirk present, detection is always forced
                                            // and no mismatch error is logged below.
                                            Log.w("VideoTimebaseConverter", "CameraUseInconsistentTimebaseQuirk is enabled");
                                            detectTimebase = true;
                                        } else {
                                            // Without the quirk, detection is still forced when
                                            // realtime runs ahead of uptime by more than 3,000,000
                                            // µs. Example: realtime 10 s and uptime 4 s differ by
                                            // 6,000,000, so detection runs. With a smaller gap the
                                            // codec timebase is kept as it is.
                                            long currentTimeUs = mTimebaseSource.uptimeUs();
                                            long maxTimeDiffUs = 3000000;
                                            long leastTimebaseDiffUs = mTimebaseSource.realtimeUs() - currentTimeUs;
                                            if (leastTimebaseDiffUs > maxTimeDiffUs) {
                                                detectTimebase = true;
                                                cameraUseInconsistentTimebase = true;
                                            }
                                        }
                                        if (!detectTimebase) {
                                            detectedTimebase = codecTimebase;
                                        } else {
                                            // The uptime is sampled again here rather than reusing
                                            // the earlier read, which exists only in the other
                                            // branch.
                                            long currentTimeUs = mTimebaseSource.uptimeUs();
                                            // Picks whichever clock the frame time is nearer to,
                                            // with ties going to UPTIME. Example: a frame time of
                                            // 5,000,000, uptime 5,000,200 and realtime 65,000,000
                                            // give distances 60,000,000 and 200, so the result is
                                            // UPTIME.
                                            detectedTimebase = Math.abs((presentationTimeUs - mTimebaseSource.realtimeUs()))
                                                    < Math.abs((presentationTimeUs - currentTimeUs))
                                                    ? InputTimebase.REALTIME : InputTimebase.UPTIME;
                                            // The error is logged only when detection was forced
                                            // by the clock gap rather than by the quirk, and the
                                            // detected timebase differs from the codec's.
                                            if (cameraUseInconsistentTimebase && detectedTimebase != codecTimebase) {
                                                String modelExt = "";
                                                // Build.SOC_MODEL exists only from API 31, so
                                                // earlier devices get an empty suffix.
                                                if (Build.VERSION.SDK_INT >= 31) {
                                                    modelExt = ", SOC: " + Build.SOC_MODEL;
                                                }
                                                Object[] details = new Object[]{
                                                        Build.MANUFACTURER, Build.MODEL, Build.HARDWARE,
                                                        Build.VERSION.SDK_INT, modelExt,
                                                        mTimebaseConverter.codecTimebase, detectedTimebase
                                                };
                                                Log.e(
                                                        "VideoTimebaseConverter",
                                                        String.format(
                                                                "Detected camera timebase inconsistent. Please file an issue at "
                                                                        + "https://issuetracker.google.com/issues/new?component"
                                                                        + "=618491&template=1257717 with this error message "
                                                                        + "[Manufacturer: %s, Model: %s, Hardware: %s, API Level: %d%s]."
                                                                        + "\nCamera timebase is inconsistent. The timebase reported by "
                                                                        + "the camera is %s, but the actual timebase contained in the "
                                                                        + "frame is detected as %s.",
                                                                details
                                                        )
                                                );
                                            } else {
                                                Log.d("VideoTimebaseConverter", "Detect input timebase = " + detectedTimebase);
                                            }
                                        }
                                        mTimebaseConverter.detectedTimebase = detectedTimebase;
                                    }

                                    // The frame time is moved onto the uptime clock; any value
                                    // other than the two handled timebases throws AssertionError.
                                    switch (mTimebaseConverter.detectedTimebase) {
                                        case REALTIME:
                                            // Convert buffer timestamp to uptime.
                                            if (mTimebaseConverter.uptimeToRealtimeOffsetUs == -1) {
                                                long leastRealtimeToUptimeDiffUs = Long.MAX_VALUE;
                                                long uptimeToRealtimeOffsetUs = 0;
                                                int tryTimes = 3;
                                                // Each sample brackets one realtime read between two
                                                // uptime reads, and the narrowest bracket wins.
                                                for (int i = 0; i < tryTimes; i++) {
                                                    long uptimeUs = mTimebaseSource.uptimeUs();
                                                    long realtimeUs = mTimebaseSource.realtimeUs();
                                                    long uptimeUs2 = mTimebaseSource.uptimeUs();
                                                    long timeDiffUs = uptimeUs2 - uptimeUs;
                                                    // Use the uptime/realtime pair that has the least timestamp diff if taking
                                                    // three pairs of uptime/realtime samples.
                                                    if (i == 0 || timeDiffUs < leastRealtimeToUptimeDiffUs) {
                                                        // The offset is realtime minus the midpoint of the
                                                        // two uptime reads. Example: uptime 1,000, realtime
                                                        // 9,000 and uptime 1,010 give 9,000 - 1,005 = 7,995.
                                                        uptimeToRealtimeOffsetUs = realtimeUs - ((uptimeUs + uptimeUs2) >> 1);
                                                        leastRealtimeToUptimeDiffUs = timeDiffUs;
                                                    }
                                                }
                                                // Clamping at zero keeps a negative measurement from
                                                // moving timestamps forward, and also keeps the
                                                // value apart from the -1 sentinel.
                                                mTimebaseConverter.uptimeToRealtimeOffsetUs = Math.max(0, uptimeToRealtimeOffsetUs);
                                                Log.d("VideoTimebaseConverter",
                                                        "mUptimeToRealtimeOffsetUs = " + mTimebaseConverter.uptimeToRealtimeOffsetUs);
                                            }
                                            presentationTimeUs -= mTimebaseConverter.uptimeToRealtimeOffsetUs;
                                            break;
                                        case UPTIME:
                                            // Already in uptime, no conversion required.
                                            break;
                                        default:
                                            throw new AssertionError(
                                                    "Unknown timebase: " + mTimebaseConverter.detectedTimebase);
                                    }
                                    // The converted time is written back into info, so every later
                                    // check and the sent frame use uptime.
                                    info.presentationTimeUs = presentationTimeUs;
                                }
                                final long presentationTimeUs = info.presentationTimeUs;
                                // Frame times must rise strictly; an equal or earlier frame is
                                // dropped and lastReceivedTimeUs stays unchanged.
                                if (presentationTimeUs <= state.lastReceivedTimeUs) {
                                    Log.d(state.recorder.tag, "Drop buffer by out of order buffer from MediaCodec.");
                                } else {
                                    state.lastReceivedTimeUs = presentationTimeUs;
                                    // Only frames inside the recorder's start-stop range go on to
                                    // the pause handling; the time is boxed because the Range
                                    // holds Long values.
                                    if (state.recorder.startStopRangeUs.contains(Long.valueOf(presentationTimeUs))) {
                                        final RecorderState recorderState = state.recorder;
                                        long presentationTimeUs2 = info.presentationTimeUs;
                                        final ArrayDeque<Range<Long>> mPendingPauseRanges = recorderState.pendingPauseRanges;
                                        // Pause ranges that ended before this frame are taken off
                                        // the front of the deque, and their length is added to the
                                        // total. Example: a range from 2,000,000 to 3,500,000 and
                                        // a frame at 4,000,000 add 1,500,000 µs. The loop stops at
                                        // the first range that has not ended, so it relies on the
                                        // ranges being queued in time order.
                                        while (!mPendingPauseRanges.isEmpty()) {
                                            final Range<Long> range = mPendingPauseRanges.getFirst();
                                            if (presentationTimeUs2 <= range.getUpper()) {
                                                break;
                                            }
                                            mPendingPauseRanges.removeFirst();
                                            recorderState.totalPausedDurationUs = (recorderState.totalPausedDurationUs + (long) range.getUpper())
                                                    - Long.valueOf(range.getLower());
                                            // The log shows the running total after each range is
                                            // consumed.
                                            Log.d(recorderState.tag,
                                                    "Total paused duration = " + DurationFormat.formatMicros(recorderState.totalPausedDurationUs));
                                        }
                                        final RecorderState rangeRecorder = state.recorder;
                                        final long presentationTimeUs3 = info.presentationTimeUs;
                                        final ArrayDeque<Range<Long>> mPendingPauseRanges2 = rangeRecorder.pendingPauseRanges;
                                        final Iterator<Range<Long>> iterator = mPendingPauseRanges2.iterator();
                                        boolean newPaused;
                                        // Searches the remaining ranges for one that contains the
                                        // frame time. It stops at the first range that starts
                                        // after the frame, so a frame lying between ranges leaves
                                        // newPaused false.
                                        while (true) {
                                            newPaused = false;
                                            if (iterator.hasNext()) {
                                                final Range<Long> range2 = iterator.next();
                                                if (range2.contains(presentationTimeUs3)) {
                                                    newPaused = true;
                                                    break;
                                                }
                                                if (presentationTimeUs3 >= Long.valueOf(range2.getLower())) {
                                                    continue;
                                                }
                                            }
                                            break;
                                        }
                                        // Pause is entered only on the change from not paused to
                                        // inside a range; further frames inside the range change
                                        // nothing but are dropped below.
                                        if (!state.paused && newPaused) {
                                            Log.d(state.recorder.tag, "Switch to pause state");
                                            state.paused = true;
                                            Executor pauseExecutor;
                                            StreamCallback pauseCallback;
                                            synchronized (state.recorder.lock) {
                                                final RecorderState current = state.recorder;
                                                pauseExecutor = current.callbackExecutor;
                                                pauseCallback = current.callback;
                                            }
                                            Objects.requireNonNull(pauseCallback);
                                            // StateNotifier mode 1 is posted on this change;
                                            // unlike the first-frame notice, a
                                            // RejectedExecutionException here propagates out of
                                            // run.
                                            pauseExecutor.execute(new StateNotifier(pauseCallback, 1));
                                            final RecorderState pausedRecorder = state.recorder;
                                            // The codec itself is paused only when the status is
                                            // PAUSED and the relevant quirk is absent: for audio
                                            // the input-timestamp quirk, for video the
                                            // suspend-time quirk.
                                            if (pausedRecorder.status == RecorderStatus.PAUSED && (
                                                    pausedRecorder.isVideoEncoder || DeviceQuirks.quirks.get(
                                                            AudioEncoderIgnoresInputTimestampQuirk.class) == null)) {
                                                if (!state.recorder.isVideoEncoder || DeviceQuirks.quirks.get(VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk.class) == null) {
                                                    // A PauseHandler that also implements PauseAware is
                                                    // switched off before the codec is paused; other
                                                    // handler types are left alone.
                                                    final PauseHandler mPauseHandler = state.recorder.pauseHandler;
                                                    if (mPauseHandler instanceof PauseAware) {
                                                        ((PauseAware) mPauseHandler).setActive(false);
                                                    }
                                                    state.recorder.setCodecPaused(true);
                                                }
                                            }
                                            // This records the frame time where data stopped. If a
                                            // stop was waiting, its timeout is cancelled and the
                                            // stop completes now, and pendingStop is cleared
                                            // afterwards.
                                            state.recorder.lastDataStopTimeUs = info.presentationTimeUs;
                                            final RecorderState stopRecorder = state.recorder;
                                            if (stopRecorder.pendingStop) {
                                                final Future<?> mStopSoundFuture = stopRecorder.stopTimeoutFuture;
                                                if (mStopSoundFuture != null) {
                                                    mStopSoundFuture.cancel(true);
                                                }
                                                state.recorder.completeStop();
                                                state.recorder.pendingStop = false;
                                            }
                                        } else if (state.paused && !newPaused) {
                                            Log.d(state.recorder.tag, "Switch to resume state");
                                            state.paused = false;
                                            // On resume a video encoder waits for a key frame
                                            // unless this frame already carries flag 1; audio
                                            // resumes with this frame.
                                            if (state.recorder.isVideoEncoder && (info.flags & 1) == 0) {
                                                // Wait for the next key frame to resume.
                                                state.waitingForKeyFrame = true;
                                            }
                                        }
                                        if (state.paused) {
                                            Log.d(state.recorder.tag, "Drop buffer by pause.");
                                        } else {
                                            // Frame times are shifted back by the total paused
                                            // time so the output has no gap. Example: a frame at
                                            // 10,000,000 with 1,500,000 paused becomes 8,500,000.
                                            long pauseDurationUs = state.recorder.totalPausedDurationUs;
                                            long adjustedTimeUs =
                                                    pauseDurationUs > 0 ? info.presentationTimeUs - pauseDurationUs
                                                            : info.presentationTimeUs;
                                            // Shifted times must rise strictly past the last one
                                            // sent; otherwise the frame is dropped.
                                            if (adjustedTimeUs > state.lastSentAdjustedTimeUs) {
                                                sendFrame:
                                                {
                                                    // The first video frame ever sent must be a key
                                                    // frame, so the wait is switched on before any data
                                                    // has gone out.
                                                    if (!state.hasFirstData && !state.waitingForKeyFrame && state.recorder.isVideoEncoder) {
                                                        // For video encoder, require the first frame to be a key frame.
                                                        state.waitingForKeyFrame = true;
                                                    }
                                                    // While waiting, each non-key frame is dropped and a
                                                    // key frame is requested from the codec again; the
                                                    // first key frame ends the wait and is sent.
                                                    if (state.waitingForKeyFrame) {
                                                        if ((info.flags & 1) == 0) {
                                                            Log.d(state.recorder.tag, "Drop buffer by not a key frame.");
                                                            final RecorderState keyFrameRecorder = state.recorder;
                                                            keyFrameRecorder.requestKeyFrame();
                                                            break sendFrame;
                                                        }
                                                        state.waitingForKeyFrame = false;
                                                    }
                                                    if (!state.hasFirstData) {
                                                        // The first sent frame logs its time next to both
                                                        // system clocks, which helps when checking the
                                                        // detected timebase.
                                                        state.hasFirstData = true;
                                                        Log.d(state.recorder.tag,
                                                                "data timestampUs = " + info.presentationTimeUs + ", data timebase = "
                                                                        + state.recorder.inputTimebase + ", current system uptimeMs = " + SystemClock.uptimeMillis()
                                                                        + ", current system realtimeMs = " + SystemClock.elapsedRealtime());
                                                    }
                                                    long finalAdjustedTimeUs =
                                                        state.recorder.totalPausedDurationUs > 0 ? info.presentationTimeUs - state.recorder.totalPausedDurationUs : info.presentationTimeUs;
                                                    MediaCodec.BufferInfo finalInfo = info;
                                                    // When the time was shifted, a new BufferInfo with
                                                    // the same offset, size and flags carries the
                                                    // shifted time, and the check asserts it still
                                                    // exceeds the last sent time.
                                                    if (info.presentationTimeUs != finalAdjustedTimeUs) {
                                                        FrameAssertions.check(
                                                                null,
                                                                finalAdjustedTimeUs > state.lastSentAdjustedTimeUs);
                                                        finalInfo = new MediaCodec.BufferInfo();
                                                        finalInfo.set(info.offset, info.size,
                                                                finalAdjustedTimeUs, info.flags);
                                                    }
                                                    // The time is recorded before sending, so the next
                                                    // frame's ordering check uses it even if sending
                                                    // throws.
                                                    state.lastSentAdjustedTimeUs = finalInfo.presentationTimeUs;
                                                    try {
                                                        // A CodecException while sending reports error code
                                                        // 1 to the recorder.
                                                        state.sendEncodedData(new FrameDispatch(codec, bufferIndex, finalInfo), callback, executor);
                                                        dataSent = true;
                                                    } catch (MediaCodec.CodecException e2) {
                                                        state.recorder.handleEncodeError(1, e2.getMessage(), e2);
                                                        // This unlabeled break leaves the status switch, so
                                                        // the buffer release and end-of-stream steps after
                                                        // it do not run for this frame.
                                                        break;
                                                    }
                                                }
                                            } else {
                                                Log.d(state.recorder.tag,
                                                        "Drop buffer by adjusted time is less than the last sent time.");
                                                // A dropped video key frame (flag 1) sets the wait,
                                                // so no frame that depends on it is sent before the
                                                // next key frame.
                                                if (!(!state.recorder.isVideoEncoder || ((info.flags & 1) == 0))) {
                                                    state.waitingForKeyFrame = true;
                                                }
                                            }
                                        }
                                    } else {
                                        Log.d(state.recorder.tag, "Drop buffer by not in start-stop range.");
                                        // A frame at or past the upper end of the range completes
                                        // a pending stop, cancelling its timeout first, in the
                                        // same order as on pause.
                                        if (state.recorder.pendingStop && info.presentationTimeUs >= state.recorder.startStopRangeUs.getUpper()) {
                                            final Future<?> stopFuture = state.recorder.stopTimeoutFuture;
                                            if (stopFuture != null) {
                                                stopFuture.cancel(true);
                                            }
                                            state.recorder.lastDataStopTimeUs = info.presentationTimeUs;
                                            state.recorder.completeStop();
                                            state.recorder.pendingStop = false;
                                        }
                                    }
                                }
                            }
                            // A buffer that was not handed on goes back to the codec without
                            // rendering; if that release fails, error code 1 is reported and run
                            // returns.
                            if (!dataSent) {
                                try {
                                    state.recorder.codec.releaseOutputBuffer(bufferIndex, false);
                                } catch (MediaCodec.CodecException e3) {
                                    state.recorder.handleEncodeError(1, e3.getMessage(), e3);
                                    return;
                                }
                            }
                            if (!state.endOfStreamReached) {
                                // An end-of-stream flag ends the stream unless the quirk marks it as premature.
                                if ((info.flags & 4) == 0
                                        || state.isFirstOutput && DeviceQuirks.quirks.get(PrematureEndOfStreamVideoQuirk.class) != null) {
                                    if (state.stopRequested) {
                                        final RecorderState endRecorder = state.recorder;
                                        if (endRecorder.stopAtRangeEnd && info.presentationTimeUs > Long.valueOf(endRecorder.startStopRangeUs.getUpper())) {
                                            state.reachEndOfStream();
                                        }
                                    }
                                } else {
                                    state.reachEndOfStream();
                                }
                            }
                            // isFirstOutput clears after the first buffer that gets this far, so
                            // the quirk exception applies only to that one.
                            if (state.isFirstOutput) {
                                state.isFirstOutput = false;
                            }
                            break;
                        default:
                            throw new IllegalStateException("Unknown state: " + state.recorder.status);
                    }
                }
                return;
            default:
                // Network job: a lookup runs through the gate first, then the request is either
                // uploaded or connected. A GateException from any guarded step reschedules the
                // request, and onDone runs on every path.
                NetworkTask task = (NetworkTask) this.owner;
                ConnectionRequest request = (ConnectionRequest) this.payload;
                expectedGeneration = this.param;
                Runnable onDone = (Runnable) this.extra;
                ConnectionGate gate = task.guard;
                try {
                    ConnectionSource source = task.source;
                    Objects.requireNonNull(source);
                    CallableAction find = new CallableAction(source, 23);

                    ((TaskExecutor) gate).runGuarded(find);

                    // A null or disconnected active network sends the request to a ConnectTask
                    // through the gate; a connected one uploads directly on this thread.
                    ConnectivityManager connectivityManager = (ConnectivityManager) task.context.getSystemService("connectivity");
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        task.upload(request, expectedGeneration);
                    } else {
                        ConnectTask connectTask = new ConnectTask(task, request, expectedGeneration);
                        ((TaskExecutor) gate).runGuarded(connectTask);
                    }
                } catch (GateException e4) {
                    // The retry is scheduled with the generation raised by one, so generation 4 is
                    // retried as 5, with false as the third argument.
                    task.scheduler.schedule(request, expectedGeneration + 1, false);
                } finally {
                    // onDone runs whether the job finished, was rescheduled or threw some other
                    // exception.
                    onDone.run();
                }
        }
    }

    /**
     * Kind 3 constructor: the output buffer index goes in param and the codec in extra.
     */
    public DispatchTask(FrameCallbackState owner, MediaCodec.BufferInfo payload, MediaCodec extra, int param) {
        this.kind = 3;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
        this.param = param;
    }

    /**
     * Kind 2 constructor: error code in param, message in payload, cause in extra.
     */
    public DispatchTask(RecorderState owner, int param, String payload, Throwable extra) {
        this.kind = 2;
        this.owner = owner;
        this.param = param;
        this.payload = payload;
        this.extra = extra;
    }
}
