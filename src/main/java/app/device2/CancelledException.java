/*
 * Unchecked exception thrown by ExposureController.sleepWithCancel once its cancellation check
 * returns true.
 */
package app.device2;

public final class CancelledException extends RuntimeException {
}
