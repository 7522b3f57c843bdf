/*
 * Bundles an open USB camera connection with its interface, frame sink, driver, lock, tuner state
 * and cancel flag. At construction it reads the driver's current frame config and exposure,
 * copying the width, height and long-exposure flag into final fields, so later driver changes do
 * not alter them.
 */
package com.solriza.planitearth;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/** An open USB camera session with the frame size and exposure mode taken from the camera. */
public final class UsbStreamSession {
    public final AtomicBoolean cancelled;
    public final UsbDeviceConnection connection;
    public final UsbDevice device;
    public final boolean enabled;
    public final int frameHeight;
    public final int frameWidth;
    public final int interfaceNumber;
    public final ReentrantLock lock;
    public final Asi6200Camera driver;
    public final FrameStream sink;
    public final boolean streaming;
    public final TunerSessionState state;
    /** Crops and bins each frame to the output size. */
    public java.util.function.Function<java.nio.ByteBuffer, java.nio.ByteBuffer> converter;
    /** Whether frames come out monochrome. */
    public boolean monoOutput;

    public UsbStreamSession(
            UsbDeviceConnection connection,
            UsbDevice device,
            int interfaceNumber,
            FrameStream sink,
            Asi6200Camera camera,
            ReentrantLock lock,
            TunerSessionState state,
            boolean streaming,
            AtomicBoolean cancelled
    ) {
        this.connection = connection;
        this.device = device;
        this.interfaceNumber = interfaceNumber;
        this.sink = sink;
        this.driver = camera;
        this.lock = lock;
        this.state = state;
        this.streaming = streaming;
        this.cancelled = cancelled;
        // A null frame config would throw NullPointerException on the field reads below.
        SensorGeometry cfg = camera.getFrameConfig();
        this.frameWidth = cfg.width;
        this.frameHeight = cfg.height;
        // The session value is cast to Exposure, so a value of another type throws
        // ClassCastException here.
        Exposure exp = (Exposure) camera.getSession().getValue();
        // A null exposure counts as not long mode, so enabled is false.
        this.enabled = exp != null && exp.longMode;
    }
}
