/*
 * Immutable bundle of ten integer sensor settings, compared field by field. The five-argument
 * constructor fills stage and boost with 0 and noise1 to noise3 with 18. The ten-argument
 * constructor stores everything as given. equals, hashCode and toString all follow the
 * ten-argument parameter order, not the field declaration order.
 */
package app.device2;

public final class SensorValues {
    public final int boost;
    public final int conversion;
    public final int fine;
    public final int low;
    public final int noise1;
    public final int noise2;
    public final int noise3;
    public final int product;
    public final int stage;
    public final int stored;

    /**
     * The fourth and fifth arguments land in fine and low, not stage and boost. For example,
     * SensorValues(1,2,3,4,5) equals SensorValues(1,2,3,0,0,4,5,18,18,18).
     */
    public SensorValues(int product, int stored, int conversion, int fine, int low) {
        this(product, stored, conversion, 0, 0, fine, low, 18, 18, 18);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SensorValues)) {
            return false;
        }
        SensorValues sensorValues = (SensorValues) other;
        if (this.product != sensorValues.product) {
            return false;
        }
        if (this.stored != sensorValues.stored) {
            return false;
        }
        if (this.conversion != sensorValues.conversion) {
            return false;
        }
        if (this.stage != sensorValues.stage) {
            return false;
        }
        if (this.boost != sensorValues.boost) {
            return false;
        }
        if (this.fine != sensorValues.fine) {
            return false;
        }
        if (this.low != sensorValues.low) {
            return false;
        }
        if (this.noise1 != sensorValues.noise1) {
            return false;
        }
        if (this.noise2 != sensorValues.noise2) {
            return false;
        }
        if (this.noise3 != sensorValues.noise3) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds all ten fields in the same order equals checks them, with multiplier 31 and
        // wrapping overflow, so equal objects hash equal.
        return Integer.hashCode(this.noise3) + ((((((((Integer.hashCode(this.product) * 31 + Integer.hashCode(this.stored)) * 31 + Integer.hashCode(this.conversion)) * 31 + Integer.hashCode(this.stage)) * 31 + Integer.hashCode(this.boost)) * 31 + Integer.hashCode(this.fine)) * 31 + Integer.hashCode(this.low)) * 31 + Integer.hashCode(this.noise1)) * 31 + Integer.hashCode(this.noise2)) * 31;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("Values(product=").append(this.product).append(", stored=").append(this.stored).append(", conversion=");
        builder.append(this.conversion).append(", stage=").append(this.stage).append(", boost=");
        builder.append(this.boost).append(", fine=").append(this.fine).append(", low=");
        builder.append(this.low).append(", noise1=").append(this.noise1).append(", noise2=");
        builder.append(this.noise2);
        builder.append(", noise3=");
        builder.append(this.noise3);
        builder.append(")");
        return builder.toString();
    }

    /**
     * No range checks; every argument is stored as given.
     */
    public SensorValues(int product, int stored, int conversion, int stage, int boost, int fine, int low, int noise1, int noise2, int noise3) {
        this.product = product;
        this.stored = stored;
        this.conversion = conversion;
        this.stage = stage;
        this.boost = boost;
        this.fine = fine;
        this.low = low;
        this.noise1 = noise1;
        this.noise2 = noise2;
        this.noise3 = noise3;
    }
}
