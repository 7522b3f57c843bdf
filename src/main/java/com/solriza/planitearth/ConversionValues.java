/*
 * Immutable record of ten int settings, with value equality, hashing and a text form over all ten.
 * A five-argument constructor fills the other five with fixed values, so two objects built either
 * way compare equal when the resulting fields match.
 */
package com.solriza.planitearth;

public final class ConversionValues {

    public final int product;
    public final int stored;
    public final int conversion;
    public final int stage;
    public final int boost;
    public final int fine;
    public final int low;
    public final int noise1;
    public final int noise2;
    public final int noise3;

    public ConversionValues(int product, int stored, int conversion, int stage, int boost, int fine, int low, int noise1, int noise2, int noise3) {
        { this.product = product; this.stored = stored; this.conversion = conversion; this.stage = stage; this.boost = boost; this.fine = fine; this.low = low; this.noise1 = noise1; this.noise2 = noise2; this.noise3 = noise3; }
    }

    /**
     * The short form sets stage and boost to 0 and each noise value to 18. Example:
     * ConversionValues(1, 2, 3, 4, 5) equals the full form called with (1, 2, 3, 0, 0, 4, 5, 18,
     * 18, 18).
     */
    public ConversionValues(int product, int stored, int conversion, int fine, int low) {
        this(product, stored, conversion, 0, 0, fine, low, 18, 18, 18);
    }

    @Override
    public final int hashCode() {
        // Uses the same multiply-by-31 fold over the ten fields in declaration order. Overflow
        // wraps as normal Java int arithmetic, so large values still give a valid hash.
        int hash = Integer.hashCode(this.product) * 31;
        hash = (hash + Integer.hashCode(this.stored)) * 31;
        hash = (hash + Integer.hashCode(this.conversion)) * 31;
        hash = (hash + Integer.hashCode(this.stage)) * 31;
        hash = (hash + Integer.hashCode(this.boost)) * 31;
        hash = (hash + Integer.hashCode(this.fine)) * 31;
        hash = (hash + Integer.hashCode(this.low)) * 31;
        hash = (hash + Integer.hashCode(this.noise1)) * 31;
        hash = (hash + Integer.hashCode(this.noise2)) * 31;
        return Integer.hashCode(this.noise3) + hash;
    }

    @Override
    public final String toString() {
        // The text starts with "Values(" and lists every field as name=value in declaration order.
        StringBuilder v = new StringBuilder("Values(product=").append(this.product).append(", stored=").append(this.stored).append(", conversion=");
        v.append(this.conversion).append(", stage=").append(this.stage).append(", boost=");
        v.append(this.boost).append(", fine=").append(this.fine).append(", low=");
        v.append(this.low).append(", noise1=").append(this.noise1).append(", noise2=");
        v.append(this.noise2);
        v.append(", noise3=");
        v.append(this.noise3);
        v.append(")");
        return v.toString();
    }

    @Override
    public final boolean equals(Object other) {
        // Self-compare fast path.
        if (this == other) return true;
        // Only another ConversionValues whose ten fields all match is equal. Null or any other
        // type gives false.
        if (!(other instanceof ConversionValues)) return false;
        ConversionValues o = (ConversionValues) other;
        if (this.product != o.product) return false;
        if (this.stored != o.stored) return false;
        if (this.conversion != o.conversion) return false;
        if (this.stage != o.stage) return false;
        if (this.boost != o.boost) return false;
        if (this.fine != o.fine) return false;
        if (this.low != o.low) return false;
        if (this.noise1 != o.noise1) return false;
        if (this.noise2 != o.noise2) return false;
        return this.noise3 == o.noise3;
    }
}
