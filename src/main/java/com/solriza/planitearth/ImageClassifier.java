/*
 * Sets up the native side of the "planit/image_classification" Flutter method channel, with a
 * single-thread executor, a main-looper Handler and an ML Kit image labeler using default options.
 */
package com.solriza.planitearth;

import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageClassifier {
    public final MethodChannel channel;
    public final ExecutorService executor;
    public final Handler handler;
    public final ImageLabeler classifier;

    public ImageClassifier(BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(messenger, "planit/image_classification");
        this.channel = channel;
        // A single worker runs submitted tasks one at a time, in the order they were submitted.
        this.executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so posted work runs on the main thread, where Flutter method
        // results are expected.
        this.handler = new Handler(Looper.getMainLooper());

        // Creates the on-device image labeler
        this.classifier = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS);
        // Registered last, so a call that arrives finds every field already assigned.
        channel.setMethodCallHandler(new MethodCallDispatcher(this, 1));
    }
}
