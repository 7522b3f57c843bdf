/*
 * Holds either an open USB session (connection, device, frame stream and profile) or a sensor
 * attach request (surface session and timebase), depending on which constructor built it. The
 * fields are typed Object so both shapes fit. closeSession needs the first shape, since it casts
 * the fields to USB and stream types.
 */
package com.solriza.planitearth;

import sensors.Sensor;
import surfaces.SurfaceRequestSession;
import timing.InputTimebase;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.List;

/** An open USB device session, or a sensor attach request, depending on the constructor used. */
public final class UsbDeviceSession {
    public final Object connection;
    public final Object device;
    public Object callback;
    public final Object request;
    public final int timeout;
    public int attempts;
    public boolean closed;

    public UsbDeviceSession(UsbDeviceConnection connection, UsbDevice device, FrameStream callback, CameraProfile2 request, int timeout, int attempts, boolean closed) {
        this.connection = connection;
        this.device = device;
        this.callback = callback;
        this.request = request;
        this.timeout = timeout;
        this.attempts = attempts;
        this.closed = closed;
    }

    /** Stops the frame stream, releases every interface and closes the connection. */
    public void closeSession(List payload) {
        // These casts throw ClassCastException if this object came from the sensor constructor.
        UsbDeviceConnection connection = (UsbDeviceConnection) this.connection;
        ((FrameStream) callback).stop(payload);
        UsbDevice device = (UsbDevice) this.device;
        int interfaceCount = device.getInterfaceCount();
        // Each interface is released on its own. A failure on one is caught, so the others are
        // still released and the connection is still closed.
        for (int i = 0; i < interfaceCount; i++) {
            try {
                connection.releaseInterface(device.getInterface(i));
            } catch (Throwable t) {
                // The throwable is wrapped and not rethrown, so the loop goes on.
                kotlin.ResultKt.createFailure(t);
            }
        }
        // Closing comes last, after the stream is stopped and the interfaces are released.
        connection.close();
    }

    /**
     * Sensor-request shape: attempts start at 0, closed is false and there is no callback. As a
     * side effect, the sensor's started flag is set from start.
     */
    public UsbDeviceSession(Sensor request, SurfaceRequestSession connection, InputTimebase device, boolean start, int timeout) {
        this.request = request;
        this.closed = false;
        this.attempts = 0;
        this.callback = null;
        this.connection = connection;
        this.device = device;
        request.started = start;
        this.timeout = timeout;
    }
}
