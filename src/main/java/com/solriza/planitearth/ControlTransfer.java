/*
 * Single-method hook for one USB control transfer that returns an int result.
 */
package com.solriza.planitearth;

public interface ControlTransfer {
    int transfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout);
}
