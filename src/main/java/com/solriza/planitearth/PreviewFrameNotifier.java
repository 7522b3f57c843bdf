/*
 * Carries one camera preview frame, its JPEG bytes plus size, frame rate, frame, recording and
 * buffer counters and image statistics (per-channel peaks, clipped fraction and histogram), and
 * when run sends them all in one "onPreviewFrame" map over the bridge's channel. If the channel is
 * null at that moment, the frame is dropped.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

public final class PreviewFrameNotifier implements Runnable {
    public final AstroCameraBridge bridge;
    public final byte[] jpeg;
    public final int width;
    public final int height;
    public final double fps;
    public final int frames;
    public final int recorded;
    public final int recordLimit;
    public final int buffered;
    public final int bufferSlots;
    public final double[] channelPeaks;
    public final double clippedFraction;
    public final int[] histogram;

    /**
     * The arrays are stored by reference, so changing jpeg, channelPeaks or histogram before run
     * alters what gets sent.
     */
    public PreviewFrameNotifier(AstroCameraBridge bridge, byte[] jpeg, int width, int height, double fps, int frames, int recorded, int recordLimit, int buffered, int bufferSlots,  double[] channelPeaks, double clippedFraction, int[] histogram) {
        this.bridge = bridge;
        this.jpeg = jpeg;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.frames = frames;
        this.recorded = recorded;
        this.recordLimit = recordLimit;
        this.buffered = buffered;
        this.bufferSlots = bufferSlots;
        this.channelPeaks = channelPeaks;
        this.clippedFraction = clippedFraction;
        this.histogram = histogram;
    }

    @Override
    public void run() {
        MethodChannel methodChannel = bridge.channel;
        if (methodChannel != null) {
            // Numbers are boxed for the map, arrays go in as they are, and each key matches its
            // field name.
            methodChannel.invokeMethod("onPreviewFrame", kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("jpeg", jpeg), new kotlin.Pair("width", Integer.valueOf(width)), new kotlin.Pair("height", Integer.valueOf(height)), new kotlin.Pair("fps", Double.valueOf(fps)), new kotlin.Pair("frames", Integer.valueOf(frames)), new kotlin.Pair("recorded", Integer.valueOf(recorded)), new kotlin.Pair("recordLimit", Integer.valueOf(recordLimit)), new kotlin.Pair("buffered", Integer.valueOf(buffered)), new kotlin.Pair("bufferSlots", Integer.valueOf(bufferSlots)), new kotlin.Pair("channelPeaks", channelPeaks), new kotlin.Pair("clippedFraction", Double.valueOf(clippedFraction)), new kotlin.Pair("histogram", histogram)}));
        }
    }
}
