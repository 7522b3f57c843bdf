package com.solriza.planitearth;

import kotlin.jvm.functions.Function1;

import kotlin.collections.CollectionsKt;

import kotlin.ResultKt;

import kotlin.Result;

import java.util.Iterator;
import java.util.List;

public final class SonySensorController {
    /**
     * stopSequence sends the same three requests in reverse order with their values toggled, so it
     * undoes initSequence.
     */
    public static final List initSequence = CollectionsKt.listOf(new InitCommand[]{new InitCommand(160, 1, 0),
            new InitCommand(176, 0, 12288), new InitCommand(192, 16, 0)});
    public static final List stopSequence = CollectionsKt.listOf(new InitCommand[]{new InitCommand(192, 0, 0),
            new InitCommand(176, 1, 12288), new InitCommand(160, 0, 0)});
    /**
     * Set by stop() whenever a stop step failed. The next start() then reruns stop() and pauses
     * before initialising.
     */
    public boolean sensorFaulted;
    public final ControlTransferCall device;
    public final Function1 delay;

    public SonySensorController(ControlTransferCall device) {
        DispatchingFunction pause = new DispatchingFunction(7);
        this.device = device;
        delay = pause;
    }

    /**
     * Restores a known hardware state after interrupted or failed Sony control I/O.
     */
    public final synchronized void reset() {
        // stop()'s result is ignored here, but it still updates sensorFaulted for the next
        // start().
        sendCommand(new InitCommand(192, 0, 1));
        sendCommand(new InitCommand(192, 0, 6));
        stop();
    }

    /**
     * Sends the capture register sequence in a single monitor-protected operation
     * to prevent interleaving with stop().
     *
     * @return null on success, error message otherwise
     */
    public final synchronized String start() {
        try {
            // If recovery still fails, start() gives up without sending any init request.
            if (sensorFaulted) {
                if (stop() != null) {
                    return "Sony sensor recovery failed";
                }
                delay.invoke(20000L);
            }
            Iterator iterator = ((Iterable) initSequence).iterator();
            int step = 0;
            while (iterator.hasNext()) {
                int nextStep = step + 1;
                // A failed step throws so the catch runs reset(). Java monitors are reentrant, so
                // calling the synchronized reset() from here cannot deadlock.
                if (!sendCommand((InitCommand) iterator.next())) {
                    throw new IllegalStateException("Check failed.");
                }
                // the sensor needs time to settle after the second register write
                if (step == 1) {
                    delay.invoke(30000L);
                }
                step = nextStep;
            }
            return null;
        } catch (Exception e) {
            reset();
            // Restores the interrupt flag consumed by the delay, so callers can still see the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return "Sony sensor start failed";
        }
    }

    /**
     * Stops the sensor in reverse register order, restoring idle state for recovery.
     * Attempts every step even after a failure and records whether cleanup completed.
     * Synchronized to prevent interleaving with start() or reset().
     */
    public final synchronized String stop() {
        boolean allSent = true;
        // Every step is attempted even after a failure, so as much of the idle state as possible
        // is restored.
        for (InitCommand request : (List<InitCommand>) stopSequence) {
            if (!sendCommand(request)) {
                allSent = false;
            }
        }
        sensorFaulted = !allSent;
        return allSent ? null : "Sony sensor stop failed";
    }

    /**
     * True only when the transfer returns 0. Any throw, including a non-Number result, counts as
     * failure.
     */
    public final boolean sendCommand(InitCommand request) {
        Object outcome;
        try {
            outcome = ((Number) device.invoke(Integer.valueOf(request.requestType), Integer.valueOf(request.request),
                    Integer.valueOf(request.value), Integer.valueOf(request.index), null, Integer.valueOf(500))).intValue() == 0;
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        Boolean failed = Boolean.FALSE;
        return (Boolean) (outcome instanceof Result.Failure ? failed : outcome);
    }
}
