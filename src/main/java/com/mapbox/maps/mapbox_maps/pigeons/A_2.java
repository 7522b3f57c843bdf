package com.mapbox.maps.mapbox_maps.pigeons;

import kotlin.jvm.functions.Function0;

/**
 * The app's small no-argument functions, by kind. Only kind 19, the Saturn sensor's clock, is
 * known here; the bodies of the others are not in this tree.
 */
public final class A_2 implements Function0 {
    public final int kind;

    public A_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind != 19) {
            throw new UnsupportedOperationException("function kind " + kind + " is not in this build");
        }
        // The sensor's monotonic clock, in nanoseconds.
        return System.nanoTime();
    }
}
