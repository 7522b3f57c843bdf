/*
 * Runnable posted to the plugin's handler that delivers one encoded camera frame, and any
 * screenshot taken with it, as a single map event on the event channel.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;

// Sends one frame to the event sink, but only while the session is still the plugin's current one.
public final class FrameEventSender implements Runnable {

    public final CameraController plugin;
    public final CameraSession2 session;
    public final int token;
    public final byte[] jpeg;
    public final Integer screenshotRequest;
    public final byte[] screenshot;

    public FrameEventSender(CameraController plugin, CameraSession2 session, int token, byte[] jpeg,
            Integer screenshotRequest, byte[] screenshot) {
        { this.plugin = plugin; this.session = session; this.token = token; this.jpeg = jpeg;
          this.screenshotRequest = screenshotRequest; this.screenshot = screenshot; }
    }

    @Override
    public final void run() {
        // This identity check drops frames from a session that the plugin no longer reports as
        // current, for example one that was replaced before this task ran.
        CameraSession2 sess = plugin.getSession();
        CameraSession2 localSession = session;
        if (sess == localSession) {
            // With no sink attached, the frame is dropped without error.
            EventChannel.EventSink event = plugin.getEventSink();
            if (event != null) {
                // The map carries token, frame bytes, the session's width and height, the
                // screenshot request and the screenshot bytes. ImageFrameListener can pass null
                // for jpeg, screenshotRequest and screenshot.
                event.success(kotlin.collections.MapsKt.mapOf(new Pair[]{
                        new Pair("token", token),
                        new Pair("jpeg", jpeg),
                        new Pair("width", localSession.width),
                        new Pair("height", localSession.height),
                        new Pair("screenshotRequest", screenshotRequest),
                        new Pair("screenshot", screenshot)}));
            }
        }
    }
}
