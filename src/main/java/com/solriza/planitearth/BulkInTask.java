/*
 * Reads one USB bulk IN transfer of up to length bytes on whatever thread runs it, then hands the
 * status, the buffer and, when timed, the elapsed time to the session's main-thread handler, so
 * the Flutter result is answered on the main thread.
 */
package com.solriza.planitearth;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import io.flutter.plugin.common.MethodChannel;

public final class BulkInTask implements Runnable {
  public final UsbDeviceConnection connection;
  public final UsbCameraSession host;
  public final UsbEndpoint endpoint;
  public final MethodChannel.Result result;
  public final boolean timed;
  public final int length;
  public final int timeout;

  @Override
  public final void run() {
    byte[] data = new byte[this.length];
    boolean timed = this.timed;
    long started = timed ? System.nanoTime() : 0L;
    // Android returns the number of bytes read or a negative value on failure; the full-length
    // buffer is passed on, and bytes past a short read stay zero.
    int code = this.connection.bulkTransfer(this.endpoint, data, this.length, this.timeout);
    // Nanoseconds divided by 1000 give microseconds; untimed calls report 0.
    long elapsedUs = timed ? (System.nanoTime() - started) / 1000 : 0L;
    this.host.getMainHandler().post(new SampleResultReply(code, data, this.result, timed, elapsedUs));
  }

  public BulkInTask(int length,
                    boolean timed,
                    UsbDeviceConnection connection,
                    UsbEndpoint endpoint,
                    int timeout,
                    UsbCameraSession host,
                    MethodChannel.Result result) {
    this.length = length;
    this.timed = timed;
    this.connection = connection;
    this.endpoint = endpoint;
    this.timeout = timeout;
    this.host = host;
    this.result = result;
  }
}
