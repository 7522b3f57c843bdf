package com.mapbox.maps.mapbox_maps.pigeons;

import kotlin.jvm.functions.Function0;

/** The app's small no-argument functions; kind picks which one runs. */
public final class A_2 implements Function0 {
    public final int kind;

    public A_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kind 19: the sensor's monotonic clock, in nanoseconds.
        return System.nanoTime();
    }
}
