/*
 * Chains camera startup steps through PlayerOneCamera on one USB connection, each step reporting
 * failure as a non-null result. invoke first runs inner; only a false from it leads on to
 * replaying the startup entries, an optional offset write and starting the sensor, in that order.
 */
package com.solriza.planitearth;

import android.hardware.usb.UsbDeviceConnection;


import java.util.ArrayList;
import java.util.List;

// Runs only when the wrapped step returns false: sends the startup commands, writes the
// offset for the listed models and starts the sensor. If any of it fails, the timed sensor
// is stopped, or else the driver reset. Returns whether everything succeeded.
public final class RetryableTransfer implements kotlin.jvm.functions.Function0 {
  public final kotlin.jvm.functions.Function0 inner;
  public final Integer index;
  public final TileConfig target;
  public final UsbDeviceConnection connection;
  public final int retries;
  public final boolean required;
  public final SonySensorController onFailure;
  public final List entries;
  public final CommandScript session;
  public final StreamConfig request;
  public final ArrayList history;
  public final SaturnSensor onSuccess;
  public final SonyTimedExposure policy;
  public final SaturnSensor onDone;

  @Override
  public final Object invoke() {
    // A true from inner skips every step, and invoke returns false.
    boolean failed = ((Boolean) inner.invoke()).booleanValue();
    boolean ok = false;
    if (!failed) {
      // A null return means the replay succeeded; any string ends the sequence with ok still
      // false.
      String error = PlayerOneCamera.INSTANCE.replayStartup(onFailure, entries, session, connection, request, history);
      SaturnSensor t = onDone;
      // The labelled block lets a failed offset write jump past startSensor straight to the
      // cleanup.
      checks: {
        if (error == null) {
          if (index != null) {
            int model = target.productId;
            // Only product ids 17025, 21297 and 22608 get the offset written, and only when index
            // is non-null; other models go straight to starting the sensor.
            if ((model == 17025 || model == 21297 || model == 22608)
                && PlayerOneCamera.writeOffset(connection, model, index, retries, required) != null) {
              break checks;
            }
          }
          if (PlayerOneCamera.INSTANCE.startSensor(onSuccess, policy, t, onFailure) == null) {
            ok = true;
          }
        }
      }
      // Cleanup prefers stopping onDone; onFailure is reset only when onDone is null, and with
      // both null nothing is undone.
      if (!ok) {
        if (t != null) {
          t.stop();
        } else if (onFailure != null) {
          onFailure.reset();
        }
      }
    }
    return Boolean.valueOf(ok);
  }

  public RetryableTransfer(kotlin.jvm.functions.Function0 inner,
                          Integer index,
                          TileConfig target,
                          UsbDeviceConnection connection,
                          int retries,
                          boolean required,
                          SonySensorController onFailure,
                          List entries,
                          CommandScript session,
                          StreamConfig request,
                          ArrayList history,
                          SaturnSensor onSuccess,
                          SonyTimedExposure policy,
                          SaturnSensor onDone) {
    this.inner = inner;
    this.index = index;
    this.target = target;
    this.connection = connection;
    this.retries = retries;
    this.required = required;
    this.onFailure = onFailure;
    this.entries = entries;
    this.session = session;
    this.request = request;
    this.history = history;
    this.onSuccess = onSuccess;
    this.policy = policy;
    this.onDone = onDone;
  }
}
