/*
 * Immutable value of a label and three ints that is compared, hashed and printed over all four
 * fields, with toString naming it Step.
 */
package app.device2;

public final class StepInfo {
    public final String label;
    public final int request;
    public final int value;
    public final int index;

    public StepInfo(String label, int request, int value, int index) {
        this.label = label;
        this.request = request;
        this.value = value;
        this.index = index;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof StepInfo) {
            StepInfo step = (StepInfo) other;
            // label must be non-null, since both equals and hashCode call methods on it.
            if (this.label.equals(step.label)
                    && this.request == step.request
                    && this.value == step.value
                    && this.index == step.index) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-based combination. Label "a" (hash 97) with request 1, value 2 and
        // index 3 gives ((97*31+1)*31+2)*31+3 = 2890753.
        return (((((this.label.hashCode() * 31) + Integer.hashCode(this.request)) * 31) + Integer.hashCode(this.value)) * 31) + Integer.hashCode(this.index);
    }

    @Override
    public final String toString() {
        return "Step(label=" + this.label + ", request=" + this.request + ", value=" + this.value + ", index=" + this.index + ")";
    }
}
