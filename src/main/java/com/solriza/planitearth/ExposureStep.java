/*
 * Immutable value pairing a label with request, value and index numbers; it is compared, hashed
 * and printed using all four fields.
 */
package com.solriza.planitearth;

public final class ExposureStep {
    public final String label;
    public final int request;
    public final int value;
    public final int index;

    public ExposureStep(String label, int request, int value, int index) {
        this.label = label;
        this.request = request;
        this.value = value;
        this.index = index;
    }

    @Override
    public final boolean equals(Object o) {
        // The same reference returns true at once; otherwise every field must match, and because
        // label.equals is called, a null label throws NullPointerException.
        if (this != o) {
            if (o instanceof ExposureStep) {
                ExposureStep other = (ExposureStep) o;
                if (label.equals(other.label) && request == other.request && value == other.value
                        && index == other.index) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Builds ((label * 31 + request) * 31 + value) * 31 + index, with int overflow wrapping,
        // so objects that are equal give the same hash.
        int labelHash = label.hashCode() * 31;
        int withRequest = (labelHash + Integer.hashCode(request)) * 31;
        int withValue = (withRequest + Integer.hashCode(value)) * 31;
        return Integer.hashCode(index) + withValue;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Step(label=").append(label).append(", request=").append(request)
                .append(", value=").append(value).append(", index=")
                .append(index).append(")").toString();
    }
}
