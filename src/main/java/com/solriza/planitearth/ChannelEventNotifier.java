/*
 * Delivers a camera event map to Flutter by calling one of three methods on the bridge's channel,
 * chosen by kind: 0 sends onRecordProgress, 1 sends onPreviewStopped and any other value sends
 * onDeviceChange. The map is passed through unchanged, and when the channel is null the event is
 * dropped without error.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ChannelEventNotifier implements Runnable {
    public final AstroCameraBridge bridge;
    public final Object params;
    public final int kind;

    /**
     * kind picks the method name; params becomes the call's arguments.
     */
    public ChannelEventNotifier(AstroCameraBridge bridge, Map params, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.params = params;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            AstroCameraBridge astroCameraBridge = bridge;
            Object map = params;
            MethodChannel methodChannel = astroCameraBridge.channel;
            // The channel is read when the task runs, so an event that runs after the channel is
            // cleared is skipped rather than failing.
            if (methodChannel != null) {
                methodChannel.invokeMethod("onRecordProgress", map);
                return;
            }
            return;
        }
        case 1: {
            AstroCameraBridge astroCameraBridge = bridge;
            Object map = params;
            MethodChannel methodChannel = astroCameraBridge.channel;
            if (methodChannel != null) {
                methodChannel.invokeMethod("onPreviewStopped", map);
                return;
            }
            return;
        }
        default: {
            AstroCameraBridge astroCameraBridge = bridge;
            Object map = params;
            MethodChannel methodChannel = astroCameraBridge.channel;
            if (methodChannel != null) {
                methodChannel.invokeMethod("onDeviceChange", map);
                return;
            }
            return;
        }
        }
    }
}
