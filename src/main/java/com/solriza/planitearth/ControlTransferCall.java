/*
 * Adapts UsbDeviceConnection.controlTransfer to a six-argument function whose boxed arguments are
 * request type, request, value, index, buffer and timeout, returning the boxed transfer result.
 */
package com.solriza.planitearth;

import android.hardware.usb.UsbDeviceConnection;

import kotlin.jvm.functions.Function6;

// Runs a control transfer on the bound connection; the data length is taken from the buffer.
public final class ControlTransferCall implements Function6 {
  public final int kind;
  public final UsbDeviceConnection connection;

  @Override
  public final Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
    int kind = this.kind;
    int v1 = ((Integer) p1).intValue();
    int v2 = ((Integer) p2).intValue();
    int v3 = ((Integer) p3).intValue();
    int v4 = ((Integer) p4).intValue();
    byte[] v5 = (byte[]) p5;
    int v6 = ((Integer) p6).intValue();
    // kind is not checked: every value takes the default branch.
    switch (kind) {
      default:
        // A null buffer is sent with length 0, so a transfer without a data stage needs no empty
        // array.
        int length = v5 != null ? v5.length : 0;
    return Integer.valueOf(
        connection.controlTransfer(
            v1, v2, v3, v4, v5, length, v6));
    }

  }

  public ControlTransferCall(UsbDeviceConnection connection, int kind) {
    this.kind = kind;
    this.connection = connection;
  }
}
