/*
 * Immutable triple of request, register and value describing one register command, with
 * value-based equals, hashCode and toString.
 */
package com.solriza.planitearth;

public final class RegisterCommand {
    public final int request;
    public final int register;
    public final int value;

    public RegisterCommand(int request, int register, int value) {
        this.request = request;
        this.register = register;
        this.value = value;
    }

    @Override
    public final String toString() {
        return "Command(request=" + this.request + ", register=" + this.register + ", value=" + this.value + ")";
    }

    @Override
    public final int hashCode() {
        // Hashes request, register and value in that order with multiplier 31, consistent with
        // equals, so identical commands collapse in sets and maps.
        int result = Integer.hashCode(this.request);
        return (((result * 31) + Integer.hashCode(this.register)) * 31) + Integer.hashCode(this.value);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RegisterCommand)) {
            return false;
        }
        RegisterCommand that = (RegisterCommand) other;
        return this.request == that.request && this.register == that.register && this.value == that.value;
    }
}
