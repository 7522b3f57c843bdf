package com.solriza.planitearth;

import java.util.IdentityHashMap;

/** Frame configuration of a stream plus an identity-keyed cache. */
public final class TunerSessionState {
    public final SensorGeometry config;
    public final boolean ready;
    public final IdentityHashMap cache;

    public TunerSessionState(SensorGeometry config, boolean ready) {
        this.config = config;
        this.ready = ready;
        // Keys match by reference, not equals; each state starts with an empty cache.
        this.cache = new IdentityHashMap<>();
    }
}
