package com.mapbox.common.movement;

import activity.LoadingHolder;
import activity.Status;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.widget.Toast;

import apps.AppInstance;

import audioinput.AudioInput;
import audioinput.AudioSourceException;
import audioinput.AudioStream;
import audioinput.AudioStreamTask;
import audioinput.InputState;

import audioservice.AudioManagers;

import camera.CameraFormatCompanion;
import camera.Defaults;

import catalog.CameraCatalog;

import channels.ResultHolder;

import collect.CancelledException2;
import collect.GroupList;
import collect.IntegerKey;
import collect.ListBuilder;
import collect.SegmentList;

import com.mapbox.common.LoggingLevel;
import com.mapbox.common.MovementInfo;
import com.mapbox.common.MovementModeObserver;
import com.mapbox.maps.h_2;
import com.mapbox.maps.mapbox_maps.LoggingController;
import com.mapbox.maps.renderer.MapboxRenderThread;
import com.mapbox.maps.renderer.RenderEvent;
import com.mapbox.maps.renderer.RendererError;
import com.mapbox.maps.renderer.RendererSetupErrorListener;
import com.mapbox.maps.renderer.egl.EGLCore;
import com.solriza.planitearth.UsbDeviceSession;

import completion.Completer;

import connection.ConnectionConfig;
import connection.ConnectionRegistry;
import connection.ConnectionRequest;

import emoji.EmojiConfig;

import errors.ErrorConsumer;

import files.OpenedFile;

import futures.ResultCallback;

import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin;
import io.flutter.plugins.webviewflutter.C_2;
import io.flutter.plugins.webviewflutter.JavaScriptChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import keys.KeyConverter;
import keys.KeyHandler;

import lifecycle.ActivityLifecycleObserver;

import logging.RecorderLog;

import media.AudioInitTask;
import media.ConnectivityWatcher;
import media.Dispatcher;
import media.TimeUnits;

import options.OptionGroup;

import pairs.BitmapListPair;

import pipeline.AugmentedFacePlugin;
import pipeline.BitmapSink;
import pipeline.CancelCheck2;
import pipeline.ListenerEntry;
import pipeline.ProbeHolder;
import pipeline.Segment;
import pipeline.SegmentBuilder;
import pipeline.SegmentGroup;
import pipeline.TransferSession;

import receivers.ConnectivityReceiver;

import recording.AudioSourceCallback;
import recording.RecorderState;

import registry.CancelledException;
import registry.CancelledExceptionImpl;
import registry.OpenTask;

import routing.RouteSession;

import startup.ConnectionStarter;

import strings.NamePair;

import tracking.TaskTracker;

import transfer.ControlTransfer;
import transfer.ControlTransferBuilder;
import transfer.OffsetBuilder;
import transfer.OffsetSpec;

import tts.TtsInitListener;

import video.Participant;
import video.RecordEvent;
import video.Sensor;
import video.SessionController;
import video.SourceState;
import video.UnaryCallback;

/**
 * Runs one of several deferred actions; {@code a} selects the action and
 * {@code b} and {@code c} hold its two arguments.
 */
public final class a_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    /**
     * The action comes last. Each case casts first and second to its own types, so a mismatched
     * pair fails with ClassCastException when run, not when built.
     */
    public a_2(Object first, Object second, int action) {
        this.a = action;
        this.b = first;
        this.c = second;
    }

    public final void run() {
        int action = this.a;
        Object second = this.c;
        Object first = this.b;
        // Any action outside 0 to 28 falls to the default branch, which registers a connectivity
        // receiver.
        switch (action) {
            case 0:
                AndroidMovementMonitor.a((MovementModeObserver) first, (MovementInfo) second);
                return;
            case 1:
                LoggingController.b((LoggingLevel) first, (String) second);
                return;
            case 2:
                MapboxRenderThread.g((MapboxRenderThread) first, (RenderEvent) second);
                return;
            case 3:
                EGLCore.a((HashSet) first, (RendererError) second);
                return;
            case 4:
                EGLCore.b((LinkedList) first, (RendererSetupErrorListener) second);
                return;
            case 5: {
                // Duration 1 is Toast.LENGTH_LONG and gravity 17 is Gravity.CENTER, so the message
                // shows long and centred.
                Toast makeText = Toast.makeText((Context) first, (String) second, 1);
                makeText.setGravity(17, 0, 0);
                makeText.show();
                return;
            }
            case 6: {
                LoadingHolder holder = (LoadingHolder) first;
                Status status = (Status) second;
                holder.getLifecycle().addObserver(new ActivityLifecycleObserver(status, holder, 1));
                return;
            }
            case 7: {
                OptionGroup optionGroup = (OptionGroup) first;
                CameraFormatCompanion formatCompanion = (CameraFormatCompanion) second;
                HashSet hashSet = new HashSet();
                // A null option group leaves the set empty instead of failing.
                if (optionGroup != null) {
                    hashSet.addAll(optionGroup.options);
                }
                ((Defaults) formatCompanion.defaults).getClass();
                return;
            }
            case 8: {
                Sensor sensor = (Sensor) first;
                SourceState sourceState = (SourceState) second;
                // The new state is stored before the comparison, so sourceState always holds the
                // latest value even when it did not change.
                SourceState previousState = sensor.sourceState;
                sensor.sourceState = sourceState;
                if (previousState != sourceState) {
                    RecorderLog.debug("Recorder", "Video source has transitioned to state: " + sourceState);
                    if (sourceState == SourceState.INACTIVE) {
                        // Going inactive with no pending output closes the USB session, drops it
                        // and finishes the sensor. With pending output, it marks the source
                        // inactive and stops a callback that has not finished yet.
                        if (sensor.pendingOutput == null) {
                            UsbDeviceSession usbDeviceSession = sensor.usbDeviceSession;
                            if (usbDeviceSession != null) {
                                // The closed flag makes the cancel run at most once per session.
                                if (!usbDeviceSession.closed) {
                                    usbDeviceSession.closed = true;
                                    ScheduledFuture scheduledFuture = (ScheduledFuture) usbDeviceSession.callback;
                                    if (scheduledFuture != null) {
                                        // cancel(false) does not interrupt a task that is already
                                        // running.
                                        scheduledFuture.cancel(false);
                                        usbDeviceSession.callback = null;
                                    }
                                }
                                sensor.usbDeviceSession = null;
                            }
                            sensor.finish(false);
                        } else {
                            sensor.sourceInactive = true;
                            UnaryCallback unaryCallback = sensor.unaryCallback;
                            if (unaryCallback != null && !unaryCallback.finished) {
                                sensor.stop(unaryCallback, 4, null);
                            }
                        }
                    } else if (sourceState == SourceState.ACTIVE_NON_STREAMING) {
                        Future pendingFuture = sensor.pendingFuture;
                        // Release happens only when cancel succeeds, so a future that has already
                        // completed or been cancelled leaves the recorder state alone.
                        if (pendingFuture != null && pendingFuture.cancel(false)) {
                            RecorderState recorderState = sensor.recorderState;
                            if (recorderState != null) {
                                Sensor.release(recorderState);
                            }
                        }
                    }
                } else {
                    RecorderLog.debug("Recorder", "Video source transitions to the same state: " + sourceState);
                }
                return;
            }
            case 9:
                ((Executor) first).execute((Runnable) second);
                return;
            case 10: {
                UnaryCallback unaryCallback = (UnaryCallback) first;
                RecordEvent recordEvent = (RecordEvent) second;
                unaryCallback.eventConsumer.accept(recordEvent);
                return;
            }
            case 11: {
                SessionController controller = (SessionController) first;
                // Retries only if this task is still the controller's current open task. A stale
                // task from an earlier open is ignored.
                if (((OpenTask) second) == controller.openTask) {
                    controller.retryOpen();
                }
                return;
            }
            case 12: {
                Participant participant = (Participant) first;
                CancelledException cancelledException = (CancelledExceptionImpl) second;
                ((ArrayList) cancelledException.state.observers).remove(participant);
                // The participant is removed from both the state's observer list and the active
                // observers.
                cancelledException.activeObservers.remove(participant);
                return;
            }
            case 13:
                FlutterFirebaseCorePlugin.m((String) first, (Completer) second);
                return;
            case 14:
                FlutterFirebasePluginRegistry.b((AppInstance) first, (Completer) second);
                return;
            case 15:
                FlutterFirebaseCrashlyticsPlugin.n((FlutterFirebaseCrashlyticsPlugin) first, (String) second);
                return;
            case 16:
                JavaScriptChannel.a((JavaScriptChannel) first, (String) second);
                return;
            case 17: {
                TaskTracker taskTracker = (TaskTracker) first;
                Runnable runnable = (Runnable) second;
                taskTracker.getClass();
                try {
                    // finishTask sits in finally, so the tracker is told the task ended even when
                    // the runnable throws. The exception still propagates.
                    runnable.run();
                } finally {
                    taskTracker.finishTask();
                }
                return;
            }
            case 18: {
                OpenedFile openedFile = (OpenedFile) first;
                ListenerEntry listenerEntry = (ListenerEntry) second;
                ((Dispatcher) openedFile.dispatcher).post(-1, new h_2(openedFile, listenerEntry));
                return;
            }
            case 19:
                ((BitmapSink) first).onBitmap((Bitmap) second);
                return;
            case 20: {
                ProbeHolder probeHolder = (ProbeHolder) first;
                ListBuilder listBuilder = (ListBuilder) second;
                EmojiConfig emojiConfig = probeHolder.emojiConfig;
                SegmentList segmentList = listBuilder.build();
                NamePair names = probeHolder.names;
                String primaryName = (String) names.primary;
                String secondaryName = (String) names.secondary;
                CancelCheck2 cancelCheck2 = (CancelCheck2) emojiConfig.target;
                RouteSession routeSession = cancelCheck2.routeSession;
                ((ListBuilder) routeSession.entries).addAll(segmentList);
                // A null name keeps whatever the route session already held.
                if (primaryName != null) {
                    routeSession.primaryName = primaryName;
                }
                if (secondaryName != null) {
                    routeSession.secondaryName = secondaryName;
                }
                // The pending result is cleared before the stage dispatch. Stage 1 moves to 2, 2
                // to 3, 3 to 4 and 5 to 6. Stage 6 sets mode 1 and then advances, and any other
                // stage simply advances.
                cancelCheck2.pendingResult = null;
                int stage = cancelCheck2.stage;
                if (stage != 1) {
                    if (stage == 2) {
                        cancelCheck2.transferSession = null;
                        cancelCheck2.stage = 3;
                        long timeout = TransferSession.timeout;
                        throw null;
                    }
                    if (stage == 3) {
                        cancelCheck2.stage = 4;
                        throw null;
                    }
                    if (stage != 5) {
                        if (stage == 6) {
                            routeSession.mode = 1;
                            CancelCheck2.advance(cancelCheck2);
                        } else {
                            CancelCheck2.advance(cancelCheck2);
                        }
                        return;
                    }
                    cancelCheck2.stage = 6;
                    AugmentedFacePlugin plugin = cancelCheck2.augmentedFacePlugin;
                    plugin.getClass();
                    Segment firstSegment = (Segment) ((SegmentGroup) plugin.groups.get(0)).segments.get(0);
                    throw null;
                }
                cancelCheck2.stage = 2;
                AugmentedFacePlugin plugin = cancelCheck2.augmentedFacePlugin;
                plugin.getClass();
                Integer integer = 2;
                int code = CancelledException2.code;
                IntegerKey integerKey = new IntegerKey(integer);
                AugmentedFacePlugin copy = plugin.copy();
                GroupList groups = plugin.groups;
                ArrayList groupList = new ArrayList<>();
                // Builds a copy of every group with its segments rebuilt from builders, so the
                // plugin's own groups are not altered.
                for (int i = 0; i < groups.size(); i++) {
                    SegmentList segments = ((SegmentGroup) groups.get(i)).segments;
                    ArrayList segmentCopies = new ArrayList<>();
                    for (int j = 0; j < segments.size; j++) {
                        Segment segment = (Segment) segments.get(j);
                        SegmentBuilder builder = segment.toBuilder();
                        ControlTransfer controlTransfer = segment.controlTransfer;
                        // only the first segment of each group gets its offset rewritten
                        if (j == 0) {
                            OffsetBuilder offsetBuilder = controlTransfer.offset.buildUpon();
                            long offsetUs = controlTransfer.offset.offsetUs;
                            long shifted = TimeUnits.fromUnits(TimeUnits.toUnits(0L) + offsetUs);
                            // A negative shifted offset is rejected here before it reaches the
                            // rebuilt transfer.
                            CameraCatalog.checkArgument(shifted >= 0L);
                            offsetBuilder.offsetUs = shifted;
                            OffsetSpec offsetSpec = new OffsetSpec(offsetBuilder);
                            ControlTransferBuilder transferBuilder = controlTransfer.buildUpon();
                            transferBuilder.offset = offsetSpec.build();
                            builder.controlTransfer = transferBuilder.build();
                        }
                        segmentCopies.add(new Segment(builder));
                    }
                    BitmapListPair pair = new BitmapListPair(integerKey);
                    ((ListBuilder) pair.first).addAll(segmentCopies);
                    groupList.add(new SegmentGroup(pair));
                }
                copy.setGroups(groupList);
                copy.build();
                cancelCheck2.transferSession.getClass();
                TransferSession transferSession = cancelCheck2.transferSession;
                // The transfer session must be in state 1 before it is moved to state 2.
                CameraCatalog.checkState(transferSession.state == 1);
                transferSession.state = 2;
                throw null;
            }
            case 21: {
                ConnectionStarter starter = (ConnectionStarter) first;
                CountDownLatch countDownLatch = (CountDownLatch) second;
                try {
                    ConnectionConfig config = starter.connectionConfig;
                    TtsInitListener priority = TtsInitListener.HIGHEST;
                    // The request is created at the highest priority.
                    ConnectionRequest request = config.factory.createRequest(priority);
                    ConnectionRegistry.getInstance().scheduler.schedule(request, 1);
                } catch (Exception e) {
                    // failures are ignored; the latch is released either way
                }
                countDownLatch.countDown();
                return;
            }
            case 22: {
                BitmapListPair pair = (BitmapListPair) first;
                Throwable error = (Throwable) second;
                pair.getClass();
                RecorderLog.error("Recorder", "Error occurred after audio source started.", error);
                // Every error is logged, but only AudioSourceException is forwarded to the
                // consumer.
                if (error instanceof AudioSourceException) {
                    ((ErrorConsumer) pair.first).accept(error);
                }
                return;
            }
            case 23: {
                AudioInput audioInput = (AudioInput) first;
                AudioSourceCallback callback = (AudioSourceCallback) second;
                int ordinal = audioInput.state.ordinal();
                // States with ordinal 0 and 1 accept a new callback, set only when it differs from
                // the current one. Ordinal 2 means released and raises AssertionError. Any other
                // ordinal is ignored.
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal == 2) {
                        throw new AssertionError("AudioSource is released");
                    }
                } else if (audioInput.callback != callback) {
                    audioInput.setCallback(callback);
                }
                return;
            }
            case 24: {
                AudioInput audioInput = (AudioInput) first;
                ResultCallback resultCallback = (ResultCallback) second;
                audioInput.getClass();
                try {
                    int ordinal = audioInput.state.ordinal();
                    // Release work happens only in states 0 and 1. Otherwise the result is still
                    // set to null, so releasing twice completes normally.
                    if (ordinal == 0 || ordinal == 1) {
                        audioInput.setCallback(null);
                        audioInput.bufferStream.closed.getAndSet(true);
                        AudioStream stream = audioInput.stream;
                        // getAndSet makes sure the stop task is queued at most once per stream.
                        if (!stream.stopped.getAndSet(true)) {
                            stream.executor.execute(new AudioStreamTask(stream, 3));
                        }
                        audioInput.resetBuffers();
                        // The state becomes RELEASED only after the callback is cleared, the
                        // buffer stream is closed and the buffers are reset.
                        audioInput.setState(InputState.RELEASED);
                    }
                    resultCallback.set(null);
                } catch (Throwable error) {
                    resultCallback.setException(error);
                }
                return;
            }
            case 25: {
                AudioInput audioInput = (AudioInput) first;
                BitmapListPair pair = (BitmapListPair) second;
                double amplitude = audioInput.amplitude;
                ((Sensor) pair.second).audioAmplitude = amplitude;
                return;
            }
            case 26: {
                Context context = (Context) first;
                AudioInitTask task = (AudioInitTask) second;
                // "audio" is Context.AUDIO_SERVICE. The manager is stored before onReady so the
                // task can rely on it.
                AudioManagers.audioManager = (AudioManager) context.getSystemService("audio");
                task.onReady();
                return;
            }
            case 27: {
                ResultHolder resultHolder = (ResultHolder) first;
                ArrayList list = (ArrayList) second;
                resultHolder.result.success(list);
                return;
            }
            case 28: {
                OpenedFile openedFile = (OpenedFile) first;
                Object previous = openedFile.value;
                // The value is replaced even when it is equal. Messages go out only on a real
                // change, and both values must be Integer.
                openedFile.value = second;
                if (!previous.equals(second)) {
                    KeyHandler handler = ((KeyConverter) openedFile.keyConverter).handler;
                    ((Integer) previous).getClass();
                    Integer integer = (Integer) second;
                    int intValue = integer;
                    // The handler checks its thread before any message is sent.
                    handler.verifyThread();
                    handler.sendMessage(1, 10, integer);
                    handler.sendMessage(2, 10, integer);
                    handler.listeners.send(21, new C_2(intValue, 1));
                }
                return;
            }
            default: {
                ConnectivityWatcher watcher = (ConnectivityWatcher) first;
                Context context = (Context) second;
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // The receiver listens for the connectivity-change broadcast on the given context.
                context.registerReceiver(new ConnectivityReceiver(watcher, 3), filter);
                return;
            }
        }
    }
}
