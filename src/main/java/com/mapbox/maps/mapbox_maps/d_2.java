package com.mapbox.maps.mapbox_maps;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The app's small one-argument functions; kind picks which one runs. */
public final class d_2 implements Function1 {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 24: {
                // A catalogue key as the "vendor:product" hex text it was given in.
                Pair key = (Pair) value;
                return Integer.toHexString(((Number) key.getFirst()).intValue()) + ":"
                        + Integer.toHexString(((Number) key.getSecond()).intValue());
            }
            default: {
                // Kinds 19 and 21: the camera drivers' sleep, for a wait in microseconds.
                long micros = ((Number) value).longValue();
                try {
                    Thread.sleep(micros / 1000, (int) (micros % 1000) * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
