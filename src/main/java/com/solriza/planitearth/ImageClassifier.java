package com.solriza.planitearth;

import a5.h5_2;
import a5.j5_2;
import a5.y7_2;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageClassifier {
    public final MethodChannel channel;
    public final ExecutorService executor;
    public final Handler handler;
    public final l7.a_2 classifier;

    public ImageClassifier(BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(messenger, "planit/image_classification");
        this.channel = channel;
        // A single thread runs submitted work one task at a time, in order.
        this.executor = Executors.newSingleThreadExecutor();
        // Posts go to the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        // Creates the on-device image labeler
        j7.b_2 options = j7.b_2.b;
        H4.A_2.g(options, "options cannot be null");
        Class<h7.e_2> contextClass = h7.e_2.class;
        h7.e_2 context;
        // Lookup holds the class lock so concurrent constructors fetch the component one at a
        // time.
        synchronized (contextClass) {
            context = (h7.e_2) Z6.g_2.c().a(contextClass);
        }
        w6.b_2 provider = (w6.b_2) context.a.get(j7.b_2.class);
        H4.A_2.f(provider);
        k7.a_2 factory = (k7.a_2) provider.get();
        L5.p_2 event = new L5.p_2();
        event.c = h5_2.TYPE_THICK;
        A.d_2 eventBuilder = new A.d_2(event, 1);
        y7_2 logger = factory.c;
        j5_2 eventType = j5_2.ON_DEVICE_IMAGE_LABEL_CREATE;
        String loggerId = logger.b();
        Z6.l_2.INSTANCE.execute(new F3.a_2(logger, eventBuilder, eventType, loggerId, 3));
        Z6.e_2 model = (Z6.e_2) factory.a.o(options);
        Executor taskExecutor = (Executor) factory.b.a.get();
        this.classifier = new l7.a_2(model, taskExecutor);
        // Registered last so no method call can arrive before classifier is assigned.
        channel.setMethodCallHandler(new MethodCallDispatcher(this, 1));
    }
}
