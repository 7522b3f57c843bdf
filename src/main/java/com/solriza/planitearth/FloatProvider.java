package com.solriza.planitearth;

/** A source of a single float value. */
public abstract class FloatProvider {
    public abstract float getValue();
}
