/*
 * Drives a sensor through vendor control transfers sent by the bus function. start sends the four
 * initCommands in order, with pauses after the second and third. stop sends a fixed shutdown
 * sequence. Every transfer goes through send, with request type 64 and timeout 500. Both start and
 * stop return null on success or an error message.
 */
package com.solriza.planitearth;

import kotlin.ResultKt;

import java.util.Iterator;
import java.util.List;

public final class SaturnSensor {
  // Control transfers sent in order when the sensor starts.
  public static final List initCommands = kotlin.collections.CollectionsKt.listOf(new InitCommand[] {
      new InitCommand(160, 1, 0),
      new InitCommand(176, 4, 0),
      new InitCommand(176, 1, 414),
      new InitCommand(192, 16, 0) });
  public final StreamConfig host;
  public final long sessionId;
  public final ControlTransferCall bus;
  public final kotlin.jvm.functions.Function0 clock;
  public final kotlin.jvm.functions.Function1 sleeper;

  public SaturnSensor(StreamConfig host, long sessionId, ControlTransferCall bus) {
    // The clock is built here and stored, but it is never read in this class.
    com.mapbox.maps.mapbox_maps.pigeons.A_2 clock = new com.mapbox.maps.mapbox_maps.pigeons.A_2(19);
    DispatchingFunction sleeper = new DispatchingFunction(6);
    this.host = host;
    this.sessionId = sessionId;
    this.bus = bus;
    this.clock = clock;
    this.sleeper = sleeper;
  }

  /**
   * On any Exception, including a failed send, it runs stop to undo a partial start and then
   * returns the message. An Error thrown by bus or sleeper is not caught.
   */
  public final String start() {
    try {
      int index = 0;
      Iterator iterator = initCommands.iterator();

      while (iterator.hasNext()) {
        // index is the zero-based position of the command just sent, so the pause after index 1
        // (176,4,0) is 1000 and the pause after index 2 (176,1,414) is 30000.
        int i = index + 1;
        InitCommand transfer = (InitCommand) iterator.next();
        if (send(new SensorTransfer(transfer.request, transfer.value, transfer.index))) {
          if (index == 1) {
            sleeper.invoke(Long.valueOf(1000L));
          }

          if (index == 2) {
            sleeper.invoke(Long.valueOf(30000L));
          }

          index = i;
        } else {
          // Routes a failed transfer into the catch block, so later commands are not sent and the
          // sensor is stopped.
          throw new IllegalStateException("Check failed.");
        }
      }

      return null;
    } catch (Exception ex) {
      stop();
      return "Saturn sensor start failed";
    }
  }

  /**
   * Sends every step even after one fails, and only records the failure in ok, so a single bad
   * transfer never skips the rest of the shutdown.
   */
  public final String stop() {
    boolean ok = send(new SensorTransfer(192, 0, 1));
    if (!send(new SensorTransfer(192, 0, 6))) {
      ok = false;
    }

    Object commands = kotlin.collections.CollectionsKt.listOf(
        new SensorTransfer[] {
            new SensorTransfer(192, 0, 0), new SensorTransfer(176, 5, 414),
            new SensorTransfer(176, 5, 0), new SensorTransfer(160, 0, 0) });

    Iterator iterator = ((Iterable) commands).iterator();

    while (iterator.hasNext()) {
      SensorTransfer transfer = (SensorTransfer) iterator.next();
      if (!send(transfer)) {
        ok = false;
      }

      // Only after the (176,5,414) transfer, it pauses 1000. A throw from the sleeper is caught
      // and counted as a failure instead of ending stop.
      if (transfer.request == 176 && transfer.index == 414) {
        Object object;
        try {
          sleeper.invoke(Long.valueOf(1000L));
          object = kotlin.Unit.INSTANCE;
        } catch (Throwable localThrowable) {
          object = ResultKt.createFailure(localThrowable);
        }

        if (object instanceof kotlin.Result.Failure) {
          object = Boolean.valueOf(false);
        } else {
          object = Boolean.valueOf(true);
        }

        if (!((Boolean) object).booleanValue()) {
          ok = false;
        }
      }
    }

    String result;
    if (ok) {
      result = null;
    } else {
      result = "Saturn sensor stop failed";
    }

    return result;
  }

  // True when the transfer moved every byte of the request's data.
  public final boolean send(SensorTransfer transfer) {
    Object object;
    try {
      // An empty payload is passed as null, so success then needs the bus to return 0. A negative
      // or short count fails the length check.
      object = Boolean.valueOf(((Number) bus.invoke(
                                    Integer.valueOf(64), Integer.valueOf(transfer.request),
                                    Integer.valueOf(transfer.value), Integer.valueOf(transfer.index),
                                    transfer.payload.length == 0 ? null : transfer.payload,
                                    Integer.valueOf(500)))
                                    .intValue()
          == transfer.payload.length);
    } catch (Throwable localThrowable) {
      // Any Throwable, including a ClassCastException when the bus returns a non-Number, makes
      // send return false.
      object = ResultKt.createFailure(localThrowable);
    }

    if (object instanceof kotlin.Result.Failure) {
      object = Boolean.valueOf(false);
    }

    return ((Boolean) object).booleanValue();
  }
}
