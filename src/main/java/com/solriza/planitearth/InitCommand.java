/*
 * Value type for one USB control transfer setup: request type, request, value, index and data
 * length, compared and hashed over all five fields.
 */
package com.solriza.planitearth;

public final class InitCommand {
    public final int requestType;
    public final int request;
    public final int value;
    public final int index;
    public final int length;

    /**
     * Shorthand for a host-to-device vendor request (type 64) with length 0, meaning no data
     * stage.
     */
    public InitCommand(int request, int value, int index) {
        this(64, request, value, index, 0);
    }

    public InitCommand(int requestType, int request, int value, int index, int length) {
        this.requestType = requestType;
        this.request = request;
        this.value = value;
        this.index = index;
        this.length = length;
    }

    @Override
    public final String toString() {
        return "Control(requestType=" + this.requestType + ", request=" + this.request + ", value=" + this.value + ", index=" + this.index + ", length=" + this.length + ")";
    }

    @Override
    public final int hashCode() {
        // Hashes in field order with multiplier 31, consistent with equals, so commands work as
        // set or map keys.
        int result = Integer.hashCode(this.requestType);
        return (((((((result * 31) + Integer.hashCode(this.request)) * 31) + Integer.hashCode(this.value)) * 31) + Integer.hashCode(this.index)) * 31) + Integer.hashCode(this.length);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InitCommand)) {
            return false;
        }
        InitCommand that = (InitCommand) other;
        return this.requestType == that.requestType && this.request == that.request && this.value == that.value && this.index == that.index && this.length == that.length;
    }
}
