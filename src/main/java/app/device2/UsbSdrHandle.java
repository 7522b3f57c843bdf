/*
 * Owns a USB connection and the native SDR handle opened on it. Closing releases the native handle
 * first, then the connection.
 */
package app.device2;

import android.hardware.usb.UsbDeviceConnection;

import com.solriza.planitearth.RtlSdrNativeProbe;

public final class UsbSdrHandle implements AutoCloseable {
    public final UsbDeviceConnection connection;
    public final long nativeHandle;

    public UsbSdrHandle(UsbDeviceConnection connection, long nativeHandle) {
        this.connection = connection;
        this.nativeHandle = nativeHandle;
    }

    @Override
    public final void close() {
        try {
            RtlSdrNativeProbe.closeProbe(this.nativeHandle);
        } finally {
            this.connection.close();
        }
    }
}
