/*
 * Runs one of two frame-stream jobs chosen by kind. Kind 0 receives a single frame: without an
 * exposure gate it just reads with a timeout, and with a gate it queues requests, starts the
 * exposure and reads, all while holding the gate's lock, so gated captures on one gate never
 * overlap. Any other kind builds a map giving each pooled request its own direct buffer.
 */
package com.solriza.planitearth;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.ListIterator;

public final class FrameReceiveTask implements kotlin.jvm.functions.Function0 {
    public final FrameStream bridge;
    public final int kind;

    public FrameReceiveTask(FrameStream bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
        case 0: {
            FrameStream recorder = this.bridge;
            // The read timeout is never below 4000 ms; e.g. a waitTimeoutMs of 1500 still waits
            // 4000.
            long timeout = Math.max(4000L, recorder.waitTimeoutMs);
            ExposeGate gate = recorder.exposureGate;
            BufferSlice frame;
            if (gate != null) {
                CallbackDispatcher onFailure = new CallbackDispatcher(recorder, 4);
                synchronized (gate.lock) {
                    frame = null;
                    // A gate that is already failed or closed yields null without touching the
                    // stream.
                    if (!gate.failed && !gate.closed) {
                        Object queued;
                        try {
                            // In immediate mode success means flushRequests returned true;
                            // otherwise queueRequests must succeed and there must be pending
                            // buffers and at least one pending request.
                            queued = !recorder.getHasFailed() && (recorder.immediateMode ? recorder.flushRequests() : recorder.queueRequests() && !recorder.getPendingBuffers().isEmpty() && recorder.getPendingRequests() > 0);
                        } catch (Throwable e) {
                            queued = kotlin.ResultKt.createFailure(e);
                        }
                        // a failed attempt counts as "not queued"
                        if (!(Boolean) (queued instanceof kotlin.Result.Failure ? Boolean.FALSE : queued)) {
                            gate.failed = true;
                            // Every failure step marks the gate failed, so later captures on this
                            // gate return null at once, and reports its message through the
                            // dispatcher; the task itself returns null instead of throwing.
                            onFailure.invoke("timed frame queue failed");
                        } else {
                            String error;
                            try {
                                // The gate's expose throws when the exposure does not start.
                                gate.expose.invoke(true);
                                error = null;
                            } catch (Exception e) {
                                error = "timed exposure control failed";
                            }
                            // If the gate was marked failed by the time the exposure call returns,
                            // the read is skipped and no second failure is reported.
                            if (!gate.failed) {
                                if (error != null) {
                                    gate.failed = true;
                                    onFailure.invoke(error);
                                } else {
                                    try {
                                        frame = recorder.readFrame(timeout);
                                    } catch (Exception e) {
                                        gate.failed = true;
                                        onFailure.invoke("timed frame receive failed");
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a gate, read errors propagate to the caller.
                frame = recorder.readFrame(timeout);
            }
            return frame;
        }
        default: {
            FrameStream l = this.bridge;
            java.util.List arrayList = l.requestPool;
            // Sizes the map for the whole pool so it does not rehash while filling, with a floor
            // of 16.
            int bubbleCount = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            LinkedHashMap destination = new LinkedHashMap(bubbleCount < 16 ? 16 : bubbleCount);
            ListIterator iterator = arrayList.listIterator(0);
            while (iterator.hasNext()) {
                Object element = iterator.next();
                // Equal requests share one key, so a later one replaces the buffer given to an
                // earlier one.
                destination.put(element, ByteBuffer.allocateDirect(l.chunkBytes));
            }
            return destination;
        }
        }
    }
}
