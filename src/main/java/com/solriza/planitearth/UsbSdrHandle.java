/*
 * Pairs an open USB connection with the native librtlsdr handle that ReaderTask reads from, so
 * that one close releases both.
 */
package com.solriza.planitearth;

import android.hardware.usb.UsbDeviceConnection;

public final class UsbSdrHandle implements AutoCloseable {
   public final UsbDeviceConnection connection;
   public final long nativeHandle;

   public UsbSdrHandle(UsbDeviceConnection connection, long nativeHandle) {
      this.connection = connection;
      this.nativeHandle = nativeHandle;
   }

   @Override
   public final void close() {
      // The native handle is closed first, and finally makes sure the USB connection is closed
      // even if that throws.
      try {
         RtlSdrNativeProbe.closeProbe(this.nativeHandle);
      } finally {
         this.connection.close();
      }
   }
}
