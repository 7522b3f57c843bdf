/*
 * A single Runnable whose kind picks one of eight jobs on payload: run the camera preview, close
 * an SDK bridge, close an image reader, send timeout or network-lost calls to Dart, look up a
 * download address, run a callback, or pump recorded audio into a sink. payload is cast to the
 * type that kind expects, so a mismatched pair throws ClassCastException when run.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

/** The small runnables posted to threads and handlers; {@code kind} picks the work. */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final Object payload;

    public WorkerTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AstroCameraState preview = (AstroCameraState) payload;
                // Raises the priority of the thread running this task before the preview starts;
                // on Android, negative values mean higher priority.
                android.os.Process.setThreadPriority(-8);
                try {
                    preview.run();
                } catch (Throwable t) {
                    android.util.Log.e("AsiPreview", "preview thread died", t);
                    preview.getRunning().set(false);
                    try {
                        preview.finishRecording();
                    } catch (Throwable t2) {
                        kotlin.ResultKt.createFailure(t2);
                    }
                    if (!preview.getFinished().get()) {
                        String m = t.getMessage();
                        // A null message falls back to the exception's simple class name, so the
                        // callback always gets a string.
                        preview.getOnStopped().invoke(m == null ? t.getClass().getSimpleName() : m);
                    }
                }
                break;
            }
            case 1: {
                // Closes the session, then shuts the worker down even if close throws.
                FujiSdkBridge bridge = (FujiSdkBridge) payload;
                try {
                    bridge.close();
                } finally {
                    bridge.getWorker().shutdown();
                }
                break;
            }
            case 2:
                ((CameraSession2) payload).imageReader.close();
                break;
            case 3: {
                // Tells Dart that the call timed out.
                MethodChannel result = (MethodChannel) payload;
                boolean main = MainActivity.mainlandBuildRequired;
                result.invokeMethod("timeout", null);
                break;
            }
            case 4:
                // Tells Dart that the network was lost.
                MethodChannel channel = ((WifiJoinHandler) payload).channel;
                // With a null channel, nothing is sent.
                if (channel != null) {
                    channel.invokeMethod("onNetworkLost", null);
                }
                break;
            case 5: {
                // Looks up the download URL off the UI thread, falling back to a
                // fixed one, and hands it to the activity on the UI thread.
                PirateWarningActivity activity = (PirateWarningActivity) payload;
                Object result;
                try {
                    result = AsiSdk.lookupDownloadUrl();
                } catch (Throwable t) {
                    // Any throwable from the lookup becomes a failure value, so one path below
                    // handles both outcomes.
                    result = kotlin.ResultKt.createFailure(t);
                }
                Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                if (failure != null) {
                    android.util.Log.w("PirateWarning", "CDN lookup failed", failure);
                }
                // A failure uses the fixed address; a success uses the looked-up string.
                String url = result instanceof kotlin.Result.Failure ? "https://www.vendor.example/download" : (String) result;
                // DeferredCallback with code 8 receives the chosen address and runs on the
                // activity's UI thread.
                activity.runOnUiThread(new DeferredCallback(activity, url, 8));
                break;
            }
            case 6: {
                MultiTaskCallable callback = (MultiTaskCallable) payload;
                int flags = PrivacyConsentActivity.DEFAULT_FLAGS;
                // The callback runs on the thread that runs this task.
                callback.invoke();
                break;
            }
            default: {
                // Pumps recorded audio into the output stream until closed or failed.
                AudioPipeStream stream = (AudioPipeStream) payload;
                try {
                    // Each pass reads at most 1600 bytes into one reused buffer.
                    byte[] buf = new byte[1600];
                    // closed is checked before each read, so setting it ends the loop at the next
                    // check.
                    while (!stream.closed) {
                        int read = stream.record.read(buf, 0, buf.length);
                        // A negative count is an error. The controller is invoked only if the
                        // stream was not closed, so a deliberate close is not reported as a
                        // failure.
                        if (read < 0) {
                            if (!stream.closed) {
                                stream.controller.invoke();
                            }
                            break;
                        }
                        // With zero bytes read, the loop goes on without reporting a level or
                        // writing.
                        if (read == 0) {
                            continue;
                        }
                        // The level is computed over only the bytes just read, and is reported
                        // before those bytes are written.
                        double level = UsbDeviceSupport.pcmLevel(read, buf);
                        stream.listener.invoke(level);
                        stream.sink.write(buf, 0, read);
                    }
                } catch (IOException ignored) {
                    // I/O and state failures are handled the same way as a negative read.
                    if (!stream.closed) {
                        stream.controller.invoke();
                    }
                } catch (IllegalStateException ignored) {
                    if (!stream.closed) {
                        stream.controller.invoke();
                    }
                } finally {
                    // Whatever ended the loop, the recorder is released and the sink closed; a
                    // failure while closing the sink is ignored.
                    stream.record.release();
                    try {
                        stream.sink.close();
                    } catch (IOException ignored) {
                    }
                }
                break;
            }
        }
    }
}
