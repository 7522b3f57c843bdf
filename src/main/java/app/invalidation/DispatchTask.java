/*
 * Packs two untyped objects and an int kind into one Runnable, so one class can be posted for many
 * unrelated callbacks; run() switches on kind, casts first and second to the types that branch
 * expects, and performs one action. The branches release a resource after running a task, wrap and
 * forward errors to listeners, settle player state after a media-source update, answer Flutter
 * channels for a barcode scanner, report media metrics events, hand a value to a consumer, or
 * finish a scheduled job. A kind paired with the wrong objects fails with ClassCastException when
 * run.
 */
package app.invalidation;

import a5.o4_2;

import android.app.job.JobParameters;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import j2.S;
import j2.x0_2;

import java.util.Arrays;
import java.util.List;

import k1.V_2;
import k1.X_2;
import k1.f0_2;

import r1.W_2;
import r1.b0_2;

import s1.O_2;
import s1.U_2;

import w1.T_2;

// Runs one of several deferred callbacks, selected by kind.
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 25 reaches the default branch, which
     * finishes a scheduled job.
     */
    public final int kind;
    /**
     * The type and meaning of first and second depend on kind, and each branch casts them without
     * checking.
     */
    public final Object first;
    public final Object second;

    /**
     * Arguments come in the order first, second, kind, which differs from the field order.
     */
    public DispatchTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Starts at Long.MIN_VALUE + 1; the error branches pass it unchanged to f0_2.a, and branch
        // 11 overwrites it only when it computes a new position.
        long positionUs = -9223372036854775807L;
        switch (kind) {
            case 0:
                Runnable runnable = (Runnable) this.first;
                d3.j_2 releasable = (d3.j_2) second;
                // The finally block makes releasable.a() run even if runnable throws; the
                // exception still propagates out of run().
                try {
                    runnable.run();
                } finally {
                    releasable.a();
                }
                return;
            case 1:
                r1.a_2 audioRenderer = (r1.a_2) first;
                Exception exception = (Exception) second;
                // The exception is wrapped by f0_2.a before it reaches the listener in field d;
                // branches 2, 4 and 5 do the same with other listeners or error types.
                audioRenderer.d.a(f0_2.a(exception, positionUs));
                return;
            case 2:
                r1.x_2 videoRenderer = (r1.x_2) first;
                InterruptedException interruptedException = (InterruptedException) second;
                videoRenderer.g.a(f0_2.a(interruptedException, positionUs));
                return;
            case 3:
                r1.x_2 videoRenderer2 = (r1.x_2) first;
                com.google.android.libraries.vision.visionkit.pipeline.n_2 outputSize = (com.google.android.libraries.vision.visionkit.pipeline.n_2) second;
                // Only field y of outputSize.c, cast to k1.o_2, is forwarded, not the whole
                // object.
                videoRenderer2.g.v(((k1.o_2) outputSize.c).y);
                return;
            case 4:
                r1.D_2 audioSink = (r1.D_2) first;
                InterruptedException interruptedException2 = (InterruptedException) second;
                audioSink.j.a(f0_2.a(interruptedException2, positionUs));
                return;
            case 5:
                r1.D_2 audioSink2 = (r1.D_2) first;
                n1.k audioSinkError = (n1.k) second;
                audioSink2.j.a(f0_2.a(audioSinkError, positionUs));
                return;
            case 6:
                r1.D_2 audioSink3 = (r1.D_2) first;
                f0_2 videoSinkError = (f0_2) second;
                // This value is already an f0_2, so it is passed on without wrapping.
                audioSink3.j.a(videoSinkError);
                return;
            case 7:
                r1.D_2 audioSink4 = (r1.D_2) first;
                n1.u_2 positionAndTime = (n1.u_2) second;
                audioSink4.j.m(positionAndTime.a, positionAndTime.b);
                return;
            case 8:
                W_2 transformer = (W_2) first;
                Exception error = (Exception) second;
                x0_2 listener = transformer.e;
                // An f0_2 is reused as is, so it is never wrapped twice; any other Exception is
                // wrapped first.
                f0_2 processingError = error instanceof f0_2 ? (f0_2) error : f0_2.a(error, positionUs);
                listener.c.accept(new S(5001, 0, "Video frame processing error", processingError));
                return;
            case 9:
                B1.H_2 videoFrameProcessor = (B1.H_2) first;
                f0_2 videoSinkError2 = (f0_2) second;
                ((b0_2) videoFrameProcessor.c).d.c.accept(new S(5001, 0, "Video frame processing error", videoSinkError2));
                return;
            case 10:
                RoiSize looper = (RoiSize) first;
                r1.g_2 command = (r1.g_2) second;
                // getClass() throws NullPointerException for a null looper before command runs.
                looper.getClass();
                try {
                    command.run();
                    return;
                } catch (Exception unknownException) {
                    looper.d(unknownException);
                    return;
                }
            case 11:
                s1.t_2 player = (s1.t_2) first;
                f2.v_2 mediaSourceInfo = (f2.v_2) second;
                // player.E is reduced by b, and the rest of this branch runs only once it reaches
                // 0; for example, E = 3 and b = 1 leave 2 and return early.
                int pendingOperations = player.E - mediaSourceInfo.b;
                player.E = pendingOperations;
                boolean positionDiscontinuity = true;
                // When c is set, F and G are stored on the player, so a request made by an earlier
                // partial update survives until the count reaches 0.
                if (mediaSourceInfo.c) {
                    player.F = mediaSourceInfo.d;
                    player.G = true;
                }
                if (pendingOperations == 0) {
                    X_2 newTimeline = ((O_2) mediaSourceInfo.e).a;
                    boolean oldTimelineEmpty = player.X.a.p();
                    int windowIndex = -1;
                    // Y and Z are reset only when X.a.p() is false and newTimeline.p() is true.
                    if (!oldTimelineEmpty && newTimeline.p()) {
                        player.Y = -1;
                        player.Z = 0L;
                    }
                    if (!newTimeline.p()) {
                        // Element i of h becomes field b of entry i of player.o, so both lists
                        // must have the same length.
                        List timelines = Arrays.asList(((U_2) newTimeline).h);
                        o4_2.o(timelines.size() == player.o.size());
                        for (int index = 0; index < timelines.size(); index++) {
                            ((s1.r_2) player.o.get(index)).b = (X_2) timelines.get(index);
                        }
                    }
                    // Without G, windowIndex stays -1, the flag is false and positionUs keeps its
                    // initial value.
                    if (player.G) {
                        boolean bothEmpty = ((O_2) mediaSourceInfo.e).a.p() && player.X.a.p();
                        boolean samePeriod = ((O_2) mediaSourceInfo.e).b.equals(player.X.b);
                        boolean samePosition = ((O_2) mediaSourceInfo.e).d == player.X.s;
                        // There is no discontinuity when p() holds for both timelines, or when the
                        // period ids are equal and d equals X.s.
                        if (bothEmpty || samePeriod && samePosition) {
                            positionDiscontinuity = false;
                        }
                        if (positionDiscontinuity) {
                            windowIndex = player.O();
                            // For a new timeline where p() is false and b.b() is false,
                            // newTimeline.g is called with the period uid and player.n, and the
                            // position becomes d plus period.e: d = 5000000 and e = 2000000 give
                            // positionUs = 7000000. Otherwise d is used alone.
                            if (!newTimeline.p() && !((O_2) mediaSourceInfo.e).b.b()) {
                                O_2 playbackInfo = (O_2) mediaSourceInfo.e;
                                w1.A_2 periodId = playbackInfo.b;
                                long requestedPositionUs = playbackInfo.d;
                                Object periodUid = periodId.a;
                                V_2 period = player.n;
                                newTimeline.g(periodUid, period);
                                positionUs = requestedPositionUs + period.e;
                            } else {
                                positionUs = ((O_2) mediaSourceInfo.e).d;
                            }
                        }
                    } else {
                        windowIndex = -1;
                        positionDiscontinuity = false;
                    }
                    // G is cleared before e0 so the next batch does not inherit this request.
                    player.G = false;
                    player.e0((O_2) mediaSourceInfo.e, 1, positionDiscontinuity, player.F, positionUs, windowIndex);
                }
                return;
            case 12:
                s9.d_2 cameraController = (s9.d_2) first;
                Object barcodeObject = second;
                // The value is sent only while an EventSink is set in field a; otherwise it is
                // dropped without error, and branches 13 and 14 behave the same way.
                EventChannel.EventSink eventSink = cameraController.a;
                if (eventSink != null) {
                    eventSink.success(barcodeObject);
                    return;
                }
                return;
            case 13:
                s9.d_2 cameraController2 = (s9.d_2) first;
                String errorDetails = (String) second;
                EventChannel.EventSink eventSink2 = cameraController2.a;
                if (eventSink2 != null) {
                    eventSink2.error("MOBILE_SCANNER_BARCODE_ERROR", errorDetails, null);
                    return;
                }
                return;
            case 14:
                s9.g_2 sensorOrientationHandler = (s9.g_2) first;
                PlatformChannel.DeviceOrientation orientation = (PlatformChannel.DeviceOrientation) second;
                EventChannel.EventSink eventSink3 = sensorOrientationHandler.b;
                if (eventSink3 != null) {
                    // The orientation is converted by u9.b_2.a before it is sent.
                    eventSink3.success(u9.b_2.a(orientation));
                    return;
                }
                return;
            case 15:
                MethodChannel.Result result = (MethodChannel.Result) first;
                t9.d_2 cameraInfo = (t9.d_2) second;
                // Replies with one map in which size is a nested map of width a and height b, and
                // every other key copies a single field of cameraInfo.
                result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("textureId", cameraInfo.g), new kotlin.Pair("size", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("width", cameraInfo.a), new kotlin.Pair("height", cameraInfo.b))), new kotlin.Pair("naturalDeviceOrientation", cameraInfo.c), new kotlin.Pair("handlesCropAndRotation", cameraInfo.e), new kotlin.Pair("sensorOrientation", cameraInfo.d), new kotlin.Pair("currentTorchState", cameraInfo.f), new kotlin.Pair("numberOfCameras", cameraInfo.h), new kotlin.Pair("cameraDirection", cameraInfo.i)));
                return;
            case 16:
                s9.q_2 mobileScanner = (s9.q_2) first;
                List<Object> barcodeData = (List) second;
                // The pending result is answered at most once, and h is then cleared even when it
                // was null, so a later callback cannot reply to the same call; branch 17 does the
                // same with an error.
                MethodChannel.Result pendingResult = mobileScanner.h;
                if (pendingResult != null) {
                    pendingResult.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("name", "barcode"), new kotlin.Pair("data", barcodeData)));
                }
                mobileScanner.h = null;
                return;
            case 17:
                s9.q_2 mobileScanner2 = (s9.q_2) first;
                String errorDetails2 = (String) second;
                MethodChannel.Result pendingResult2 = mobileScanner2.h;
                if (pendingResult2 != null) {
                    pendingResult2.error("MOBILE_SCANNER_BARCODE_ERROR", errorDetails2, null);
                }
                mobileScanner2.h = null;
                return;
            case 18:
                t1.h_2 eventEmitter = (t1.h_2) first;
                TrackChangeEvent event = (TrackChangeEvent) second;
                // Branches 18 to 22 each forward the platform metrics object unchanged to the
                // matching report method of field d.
                eventEmitter.d.reportTrackChangeEvent(event);
                return;
            case 19:
                t1.h_2 eventEmitter2 = (t1.h_2) first;
                NetworkEvent event2 = (NetworkEvent) second;
                eventEmitter2.d.reportNetworkEvent(event2);
                return;
            case 20:
                t1.h_2 eventEmitter3 = (t1.h_2) first;
                PlaybackErrorEvent event3 = (PlaybackErrorEvent) second;
                eventEmitter3.d.reportPlaybackErrorEvent(event3);
                return;
            case 21:
                t1.h_2 eventEmitter4 = (t1.h_2) first;
                PlaybackMetrics metrics = (PlaybackMetrics) second;
                eventEmitter4.d.reportPlaybackMetrics(metrics);
                return;
            case 22:
                t1.h_2 eventEmitter5 = (t1.h_2) first;
                PlaybackStateEvent event4 = (PlaybackStateEvent) second;
                eventEmitter5.d.reportPlaybackStateEvent(event4);
                return;
            case 23:
                K0.a_2 consumer = (K0.a_2) first;
                L.e_2 surfaceRequest = (L.e_2) second;
                // Branches 23 to 25 hand second straight to one method of first.
                consumer.accept(surfaceRequest);
                return;
            case 24:
                n1.h_2 function = (n1.h_2) first;
                Object obj = second;
                function.accept(obj);
                return;
            case 25:
                T_2 transformerInternal = (T_2) first;
                B1.C_2 captureResult = (B1.C_2) second;
                transformerInternal.B(captureResult);
                return;
            default:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) first;
                JobParameters jobParameters = (JobParameters) second;
                int i = JobInfoSchedulerService.a;
                // Passing false to jobFinished tells JobService not to reschedule the job.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
        }
    }
}
