/*
 * With an ExposureGate present, mode 0 makes its whole frame attempt under the gate's lock. It
 * returns null early if the gate is already failed or done, then confirms transfers are queued,
 * runs the gate's check and waits for the frame. Each failure sets the gate's failed flag, reports
 * a message through a mode 21 ReaderCallback and returns null. Without a gate it only waits. The
 * other modes return a LinkedHashMap from each request to a fresh direct buffer.
 */
package app.device2;

import android.hardware.usb.UsbRequest;

import callbacks.ReaderCallback;
import exposure.ExposureCallback;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

// Mode 0 waits for one timed frame; the other modes allocate a buffer per USB request.
public final class TimedFrameTask implements Function0 {
    public final int mode;
    public final UsbFrameReader owner;

    public TimedFrameTask(UsbFrameReader usbFrameReader, int i) {
        this.mode = i;
        this.owner = usbFrameReader;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                UsbFrameReader usbFrameReader = this.owner;
                // The wait is never under 4000 ms: a timeoutMillis of 1500 waits 4000, and one of
                // 10000 waits 10000.
                long max = Math.max(4000L, usbFrameReader.timeoutMillis);
                ExposureGate exposureGate = usbFrameReader.exposureGate;
                if (exposureGate != null) {
                    ReaderCallback failFunction = new ReaderCallback(usbFrameReader, 21);
                    // The lock is held through awaitFrame, so other code synchronizing on it waits
                    // for the whole frame wait.
                    synchronized (exposureGate.lock) {
                        if (exposureGate.failed) {
                            return null;
                        }
                        if (exposureGate.done) {
                            return null;
                        }
                        Object result;
                        try {
                            // Ready means not broken, and either nonBlocking with transfers
                            // pending, or submitRequests succeeding with a non-empty readyQueue
                            // and pendingCount above zero.
                            if (usbFrameReader.broken) {
                                result = Boolean.FALSE;
                            } else if (usbFrameReader.nonBlocking) {
                                result = Boolean.valueOf(usbFrameReader.hasPendingTransfers());
                            } else if (usbFrameReader.submitRequests() && !usbFrameReader.readyQueue.isEmpty() && usbFrameReader.pendingCount > 0) {
                                result = Boolean.TRUE;
                            } else {
                                result = Boolean.FALSE;
                            }
                        } catch (Throwable e) {
                            result = ResultKt.createFailure(e);
                        }
                        // A Throwable from the readiness checks is treated the same as not ready.
                        if (result instanceof Result.Failure) {
                            result = Boolean.FALSE;
                        }
                        if (!((Boolean) result)) {
                            // Setting failed before reporting makes later calls return at the
                            // early checks instead of reporting again.
                            exposureGate.failed = true;
                            failFunction.invoke("timed frame queue failed");
                            return null;
                        }
                        String controlFailure;
                        try {
                            // The check gets a mode 21 ExposureCallback and returns a failure
                            // message or null, and null lets the frame proceed. An Exception from
                            // it becomes a generic message.
                            controlFailure = (String) exposureGate.check.invoke(new ExposureCallback(exposureGate, 21));
                        } catch (Exception e2) {
                            controlFailure = "timed exposure control failed";
                        }
                        // Re-read after the check. If it is set by then, this returns null without
                        // reporting a second failure.
                        if (exposureGate.failed) {
                            return null;
                        }
                        if (controlFailure != null) {
                            exposureGate.failed = true;
                            failFunction.invoke(controlFailure);
                            return null;
                        }
                        try {
                            return usbFrameReader.awaitFrame(max);
                        } catch (Exception e3) {
                            exposureGate.failed = true;
                            failFunction.invoke("timed frame receive failed");
                            return null;
                        }
                    }
                }
                // Without a gate, exceptions from awaitFrame reach the caller.
                return usbFrameReader.awaitFrame(max);
            }
            default: {
                UsbFrameReader usbFrameReader2 = this.owner;
                java.util.List list = usbFrameReader2.allRequests;
                // mapCapacity sizes the map for the 0.75 load factor, with a floor of 16. Eight
                // requests give 11, which is raised to 16, while 30 requests give 41.
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(list, 10));
                Map map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                ListIterator iterator = list.listIterator(0);
                while (iterator.hasNext()) {
                    UsbRequest usbRequest = (UsbRequest) iterator.next();
                    // Each request gets its own direct buffer of bufferSize bytes. A request
                    // listed twice keeps only the buffer allocated last.
                    map.put(usbRequest, ByteBuffer.allocateDirect(usbFrameReader2.bufferSize));
                }
                return map;
            }
        }
    }
}
