package com.solriza.planitearth;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Lets a thread wait while an operation is marked as waiting, and lets another thread
// cancel that wait for good.
public final class CancelGate {
  public final ReentrantLock lock = new ReentrantLock();

  public final Condition changed = this.lock.newCondition();

  /**
   * Volatile so the flags can be read without the lock; they are written only under it.
   */
  public volatile boolean waiting;

  public volatile boolean cancelled;

  // Once cancelled, the waiting flag stays cleared.
  public final void setWaiting(boolean waiting) {
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      if (!this.cancelled) {
        this.waiting = waiting;
      }
      // Waiters are woken whenever the flag ends up clear, so they recheck their loop condition.
      if (!this.waiting) {
        this.changed.signalAll();
      }
    } finally {
      lock.unlock();
    }
  }

  // Cancels for good and wakes every waiter.
  public final void cancel() {
    Lock lock = this.lock;
    lock.lock();
    try {
      this.cancelled = true;
      this.waiting = false;
      this.changed.signalAll();
    } finally {
      lock.unlock();
    }
  }

  // Blocks while waiting is set; throws CancelledException once cancelled.
  public final void awaitClear() throws InterruptedException {
    ReentrantLock lock = this.lock;
    lock.lock();
    try {
      // The loop rechecks after every wakeup. Cancellation wins, so a caller arriving after cancel
      // throws at once.
      while (this.waiting && !this.cancelled) {
        // Releases the lock while blocked. An interrupt propagates as InterruptedException.
        this.changed.await();
      }
      if (this.cancelled) {
        throw new CancelledException();
      }
    } finally {
      lock.unlock();
    }
  }

  public CancelGate() {
  }
}
