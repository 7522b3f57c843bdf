/*
 * Unchecked exception thrown by DeviceState.sleepCancellable when its cancel check reports true.
 */
package com.solriza.planitearth;

public final class ExposureTimeoutException extends RuntimeException {
}
