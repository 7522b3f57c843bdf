/*
 * FloatProvider whose getValue returns the same float, fixed at construction, on every call.
 */
package com.solriza.planitearth;

public final class ConstantFloatProvider extends FloatProvider {
    public final float value;

    public ConstantFloatProvider(float v) {
        this.value = v;
    }

    @Override
    public final float getValue() {
        return this.value;
    }
}
