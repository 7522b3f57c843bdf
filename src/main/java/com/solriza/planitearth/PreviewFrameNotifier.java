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
     * The arrays are kept by reference, so callers must not change them before run.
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
        // Read at run time; with no channel the frame is dropped.
        MethodChannel methodChannel = bridge.channel;
        if (methodChannel != null) {
            // A new map is built per frame; jpeg and arrays go to Dart as they are, numbers boxed.
            methodChannel.invokeMethod("onPreviewFrame", A9.A_2.f(new z9.g_2[]{new z9.g_2("jpeg", jpeg), new z9.g_2("width", Integer.valueOf(width)), new z9.g_2("height", Integer.valueOf(height)), new z9.g_2("fps", Double.valueOf(fps)), new z9.g_2("frames", Integer.valueOf(frames)), new z9.g_2("recorded", Integer.valueOf(recorded)), new z9.g_2("recordLimit", Integer.valueOf(recordLimit)), new z9.g_2("buffered", Integer.valueOf(buffered)), new z9.g_2("bufferSlots", Integer.valueOf(bufferSlots)), new z9.g_2("channelPeaks", channelPeaks), new z9.g_2("clippedFraction", Double.valueOf(clippedFraction)), new z9.g_2("histogram", histogram)}));
        }
    }
}
