/*
 * Handles each new camera image. It takes the latest frame and claims any pending screenshot
 * request. When the session is not paused and the frame is due, it encodes a preview JPEG and, if
 * requested, a screenshot JPEG, then posts both through FrameEventSender. The session's timestamp
 * field is the shared throttle state. The image is closed on both the normal path and the failure
 * path.
 */
package com.solriza.planitearth;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import kotlin.Result;
import kotlin.ResultKt;

// Encodes frames at most every 140 ms, or at once when a screenshot is requested,
// and posts them to the plugin's handler.
public final class ImageFrameListener implements ImageReader.OnImageAvailableListener {

    public final CameraSession2 session;
    public final CameraController plugin;
    public final int token;

    public ImageFrameListener(CameraSession2 cameraSession, CameraController plugin, int token) {
        this.session = cameraSession;
        this.plugin = plugin;
        this.token = token;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        CameraSession2 cameraSession = this.session;
        CameraController plugin = this.plugin;
        int token = this.token;
        Image acquireLatestImage = null;
        try {
            // acquireLatestImage can throw IllegalStateException, which is treated here as no
            // image. It can also return null when no new image is queued.
            acquireLatestImage = reader.acquireLatestImage();
        } catch (IllegalStateException unused) {
        }
        if (acquireLatestImage != null) {
            try {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // getAndSet clears the request before the pause and interval checks. A request
                // claimed while paused or between intervals is therefore consumed without a
                // screenshot being sent.
                Integer screenshotRequest = (Integer) cameraSession.pendingCapture.getAndSet(null);
                if (!cameraSession.paused) {
                    // Example: with the last send at 1000 ms, an image at 1100 ms is skipped and
                    // one at 1140 ms is encoded. A screenshot request skips the wait entirely.
                    if (screenshotRequest != null || elapsedRealtime - cameraSession.timestamp >= 140) {
                        // The timestamp moves before encoding, so a failed encode still starts a
                        // new 140 ms interval.
                        cameraSession.timestamp = elapsedRealtime;
                        byte[] jpeg = null;
                        // A closed session skips only the preview. A requested screenshot is still
                        // encoded, and the event is still posted with a null jpeg.
                        if (!cameraSession.closed) {
                            Object encode;
                            try {
                                encode = CameraController.encodeJpeg(acquireLatestImage, false);
                            } catch (Throwable error) {
                                // Any failure becomes a Result.Failure, and later turns into a
                                // null payload instead of propagating.
                                encode = ResultKt.createFailure(error);
                            }
                            if (!(encode instanceof Result.Failure)) {
                                jpeg = (byte[]) encode;
                            }
                        }
                        byte[] screenshot = null;
                        if (screenshotRequest != null) {
                            Object encodeScreenshot;
                            try {
                                // Second encode of the same image, with the flag set to true.
                                encodeScreenshot = CameraController.encodeJpeg(acquireLatestImage, true);
                            } catch (Throwable error) {
                                encodeScreenshot = ResultKt.createFailure(error);
                            }
                            if (!(encodeScreenshot instanceof Result.Failure)) {
                                screenshot = (byte[]) encodeScreenshot;
                            }
                        }
                        // Delivery is posted rather than done here, so the event sink is used on
                        // the handler's thread, not the reader's callback thread.
                        plugin.getHandler().post(new FrameEventSender(plugin, cameraSession, token, jpeg, screenshotRequest, screenshot));
                    }
                }
            } catch (Throwable failure) {
                // Rethrows the original failure after closing the image. closeFinally adds any
                // error from the close as a suppressed exception.
                try {
                    throw failure;
                } finally {
                    kotlin.jdk7.AutoCloseableKt.closeFinally(acquireLatestImage, failure);
                }
            }
            // On the normal path the image is closed here, exactly once.
            kotlin.jdk7.AutoCloseableKt.closeFinally(acquireLatestImage, null);
        }
    }
}
