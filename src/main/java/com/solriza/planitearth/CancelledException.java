package com.solriza.planitearth;

// Thrown by CancelGate to a waiter once the gate has been cancelled.
public final class CancelledException extends RuntimeException { }
