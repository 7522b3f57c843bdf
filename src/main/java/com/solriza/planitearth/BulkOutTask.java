/*
 * Writes a whole byte array to a USB bulk OUT endpoint in chunks on the calling thread, then posts
 * one combined status and the optional elapsed microseconds to the session's main-thread handler
 * for the Flutter result.
 */
package com.solriza.planitearth;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import io.flutter.plugin.common.MethodChannel;

public final class BulkOutTask implements Runnable {
  public final boolean timed;
  public final byte[] data;
  public final UsbDeviceConnection connection;
  public final UsbEndpoint endpoint;
  public final int timeout;
  public final UsbCameraSession host;
  public final MethodChannel.Result result;

  @Override
  public final void run() {
    boolean timed = this.timed;
    byte[] data = this.data;
    UsbDeviceConnection conn = this.connection;
    UsbEndpoint ep = this.endpoint;
    int timeout = this.timeout;
    long started = timed ? System.nanoTime() : 0L;
    int done = 0;
    while (done < data.length) {
      // Each call sends at most 16384 bytes from offset done; a 40000-byte array goes as 16384,
      // 16384 and 7232.
      int want = Math.min(done + 16384, data.length) - done;
      int n = conn.bulkTransfer(ep, data, done, want, timeout);
      // A zero or negative return stops the loop, so a stalled endpoint cannot keep it spinning.
      if (n <= 0) {
        break;
      } else {
        done += n;
      }
    }
    // Full delivery gives the byte count and a partial one gives minus the bytes sent, such as
    // -16384; an empty array and a failure before any byte both give 0.
    int code = done == data.length ? done : -done;
    long elapsedUs = timed ? (System.nanoTime() - started) / 1000 : 0L;
    this.host.getMainHandler().post(new ResultReply(this.result, timed, code, elapsedUs));
  }

  public BulkOutTask(boolean timed,
                     byte[] data,
                     UsbDeviceConnection connection,
                     UsbEndpoint endpoint,
                     int timeout,
                     UsbCameraSession host,
                     MethodChannel.Result result) {
    this.timed = timed;
    this.data = data;
    this.connection = connection;
    this.endpoint = endpoint;
    this.timeout = timeout;
    this.host = host;
    this.result = result;
  }
}
