/*
 * Keeps a forward-linked chain of nodes, each given an allocation taken from a shared allocator,
 * and moves bytes between that chain and caller buffers by absolute stream position.
 * reserveWriteSpace attaches an allocation to the write node and links a new empty node after it,
 * the copy methods walk the chain from a given node to read, and releaseUntil hands finished
 * allocations back and advances head. In the allocator-based constructor head, tail and writeHead
 * start on the same first node, and both handing out and returning allocations synchronize on the
 * allocator.
 */
package com.solriza.planitearth;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class ChunkedStreamReader {
    public final Object source;
    public final int capacity;
    public final Object pool;
    public Object head;
    public Object tail;
    public Object writeHead;
    public long position;

    /**
     * kind must be one of the two listed values and config must have mode 1 and a non-null target;
     * otherwise IllegalArgumentException is thrown after the fields are already set.
     */
    public ChunkedStreamReader(int kind, SessionConfig config, long position, SessionHandler handler, SessionCallback callback) {
        com.mapbox.maps.mapbox_maps.pigeons.A_2 pigeon = new com.mapbox.maps.mapbox_maps.pigeons.A_2(20);
        SlotTable slots = new SlotTable(8);
        this.capacity = kind;
        this.source = config;
        this.position = position;
        this.pool = handler;
        this.head = callback;
        this.tail = pigeon;
        this.writeHead = slots;
        if (!kotlin.collections.CollectionsKt.listOf(new Integer[]{17025, 22608}).contains(kind)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (config.mode != 1 || config.target == null) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public ChunkedStreamReader(Z4.j3_2 source) {
        this.source = source;
        int length;
        // The node size is read from the allocator under its lock, the same lock the other methods
        // take when touching it.
        synchronized (source) {
            length = ((s1.d_2) source.d).c.b;
        }
        this.capacity = length;
        this.pool = new n1.u_2(32);
        T1.d_2 first = new T1.d_2(capacity, 0L);
        this.head = this.tail = this.writeHead = first;
    }

    /** Copies length bytes from absolute position pos into out; returns the node holding the next byte. */
    public static T1.d_2 copyToBuffer(T1.d_2 at, long pos, ByteBuffer out, int length) {
        // Skips forward while p is at or past the current node's b, then copies chunk by chunk,
        // each chunk capped by what the node has left; e.g. with b = 100, p = 90 and length 25 it
        // copies 10 bytes, moves to the next node, then copies 15.
        T1.d_2 seg = at;
        long p = pos;
        while (p >= seg.b) {
            seg = (T1.d_2) seg.d;
        }
        int remaining = length;
        while (remaining > 0) {
            int chunk = Math.min(remaining, (int) (seg.b - p));
            y1.a_2 data = (y1.a_2) seg.c;
            out.put(data.a, data.b + (int) (p - seg.a), chunk);
            remaining -= chunk;
            p += chunk;
            if (p == seg.b) {
                seg = (T1.d_2) seg.d;
            }
        }
        return seg;
    }

    /** Copies length bytes from absolute position pos into out; returns the node holding the next byte. */
    public static T1.d_2 copyToArray(T1.d_2 at, long pos, byte[] out, int length) {
        T1.d_2 seg = at;
        long p = pos;
        while (p >= seg.b) {
            seg = (T1.d_2) seg.d;
        }
        int written = 0;
        // Same walk as copyToBuffer, with written doubling as the destination offset in out.
        while (written < length) {
            int chunk = Math.min(length - written, (int) (seg.b - p));
            y1.a_2 data = (y1.a_2) seg.c;
            System.arraycopy(data.a, data.b + (int) (p - seg.a), out, written, chunk);
            written += chunk;
            p += chunk;
            if (p == seg.b) {
                seg = (T1.d_2) seg.d;
            }
        }
        return seg;
    }

    /** Hands every allocation that ends at or before pos back to the allocator. */
    public void releaseUntil(long pos) {
        // -1 means there is nothing to release.
        if (pos == -1L) return;
        T1.d_2 seg = (T1.d_2) head;
        // For each node wholly before pos, the allocation goes back to the allocator's shared
        // store under both locks, with notifyAll waking any thread waiting on that store; the
        // node's links are then nulled so the dropped node keeps nothing alive.
        while (pos >= seg.b) {
            Z4.j3_2 allocator = (Z4.j3_2) source;
            y1.a_2 data = (y1.a_2) seg.c;
            synchronized (allocator) {
                y1.e_2 shared = ((s1.d_2) allocator.d).c;
                synchronized (shared) {
                    shared.f[shared.e++] = data;
                    shared.d--;
                    shared.notifyAll();
                }
                allocator.V(data);
            }
            T1.d_2 next = (T1.d_2) seg.d;
            seg.c = null;
            seg.d = null;
            head = seg = next;
        }
        // If head moved past tail, tail is pulled forward so it never points at a released node.
        if (((T1.d_2) tail).a < seg.a) tail = seg;
    }

    /** Gives the write node an allocation if it has none and returns how much of length fits into it. */
    public int reserveWriteSpace(int length) {
        T1.d_2 node = (T1.d_2) writeHead;
        // A write node gets its allocation only the first time space is reserved in it, and its
        // successor node is linked at that same moment, so a filled node already has the next one
        // to move on to.
        if (node.c == null) {
            Z4.j3_2 allocator = (Z4.j3_2) source;
            y1.a_2 data;
            synchronized (allocator) {
                data = ((s1.d_2) allocator.d).c.a();
                ((HashMap) allocator.b).put(data, (t1.i_2) allocator.c);
                s1.c_2 state = (s1.c_2) ((s1.d_2) allocator.d).p.get((t1.i_2) allocator.c);
                if (state != null) {
                    synchronized (state) {
                        state.d++;
                    }
                }
            }
            T1.d_2 next = new T1.d_2(capacity, ((T1.d_2) writeHead).b);
            node.c = data;
            node.d = next;
        }
        // The result is length capped by the bytes left in the write node from position; e.g. b =
        // 4096, position 4000 and length 200 give 96.
        return Math.min(length, (int) (((T1.d_2) writeHead).b - position));
    }
}
