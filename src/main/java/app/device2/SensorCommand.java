/*
 * Value object for a request, register and value; equals, hashCode and toString all use the order
 * request, register, value.
 */
package app.device2;

public final class SensorCommand {
    public final int register;
    public final int request;
    public final int value;

    /**
     * The parameter order is request, register, value, which differs from the field declaration
     * order; positional callers must pass request first.
     */
    public SensorCommand(int request, int register, int value) {
        this.request = request;
        this.register = register;
        this.value = value;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SensorCommand) {
                SensorCommand sensorCommand = (SensorCommand) other;
                if (this.request != sensorCommand.request) {
                    return false;
                }
                if (this.register != sensorCommand.register) {
                    return false;
                }
                if (this.value != sensorCommand.value) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Computes (request*31 + register)*31 + value; for example (1, 2, 3) gives (31+2)*31+3 =
        // 1026.
        return Integer.hashCode(this.value) + (Integer.hashCode(this.request) * 31 + Integer.hashCode(this.register)) * 31;
    }

    public final String toString() {
        return "Command(request=" + this.request + ", register=" + this.register + ", value=" + this.value + ")";
    }
}
