package com.solriza.planitearth;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Thread-safe ring of ByteBuffers with timestamps: write() copies a frame in
 * (overwriting the oldest when full), forEachBuffer() visits the stored frames.
 */
public final class ByteBufferRing {
    public int writeIndex;
    public volatile int count;
    public final ByteBuffer[] buffers;
    public final int bufferLimit;
    public final long[] timestamps;
    public boolean active;

    public ByteBufferRing(ByteBuffer[] buffers, int bufferLimit) {
        this.buffers = buffers;
        this.bufferLimit = bufferLimit;
        this.timestamps = new long[buffers.length];
        this.active = true;
    }

    /** Deactivates the ring and hands out all its buffers. */
    public final synchronized List drainAll() {
        if (!active) {
            return CollectionsKt.emptyList();
        }
        // Once drained, every method returns early; nothing here reactivates the ring.
        active = false;

        List list = ArraysKt.asList(buffers);
        count = 0;
        writeIndex = 0;
        return list;
    }

    /** Visit buffered frames in order, oldest first, clearing the ring. */
    public final synchronized void forEachBuffer(Function2<ByteBuffer, Long, ?> consumer) {
        if (!active) {
            return;
        }
        int k = count;

        // Oldest slot; adding length keeps it non-negative. With 4 buffers and writeIndex 1: count
        // 4 gives start 1, count 2 gives start 3.
        int start = (writeIndex - k + buffers.length) % buffers.length;

        for (int i = 0; i < k; ++i) {
            consumer.invoke(buffers[start], timestamps[start]);
            start = (start + 1) % buffers.length;
        }
        // Reset after visiting, so each frame is handed out only once.
        count = 0;
        writeIndex = 0;
    }

    /** Copy a frame into the next ring slot (oldest overwritten when full). */
    public final synchronized void write(ByteBuffer src) {
        if (!active) {
            return;
        }
        ByteBuffer dst = buffers[writeIndex];
        ((Buffer) dst).clear();
        // The duplicate leaves src's position and limit untouched. bufferLimit bytes are copied
        // from index 0, so src must hold that many and each buffer must fit them.
        ByteBuffer s = src.duplicate();
        ((Buffer) s).position(0);
        ((Buffer) s).limit(bufferLimit);
        dst.put(s);
        ((Buffer) dst).flip();
        timestamps[writeIndex] = System.currentTimeMillis();
        writeIndex = (writeIndex + 1) % buffers.length;
        // count stops at capacity; after that each write replaces the oldest frame.
        if (count < buffers.length) {
            count++;
        }
    }
}
