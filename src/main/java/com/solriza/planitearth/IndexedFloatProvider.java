/*
 * FloatProvider that returns its stored value; the index is kept next to it, but getValue ignores
 * it.
 */
package com.solriza.planitearth;

/** A float value paired with an index. */
public final class IndexedFloatProvider extends FloatProvider {
    public final int index;
    public final float value;

    public IndexedFloatProvider(int index, float value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public final float getValue() {
        return this.value;
    }
}
