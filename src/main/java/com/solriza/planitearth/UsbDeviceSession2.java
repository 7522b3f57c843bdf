/*
 * Bundles an open USB connection with the device, frame stream and settings of one capture
 * session. A guard object is built at construction only when autoExposure is on. release tears the
 * session down in a fixed order: stop the stream into the given pool, release interface 0, then
 * close the connection. resolveMode picks a channel swap mode from the autoExposure option and the
 * device's product id, and returns null when neither qualifies.
 */
package com.solriza.planitearth;

import imaging.BitmapListPair;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.List;

public final class UsbDeviceSession2 {

    public final UsbDeviceConnection connection;
    public final UsbDevice device;
    public final FrameStream deviceConfig;
    public final int flagsA;
    public final int flagsB;
    public final DeviceOptions options;
    public final CommandScript decoder;
    public final DeviceProfile profile;
    public final DeviceState sink;
    public final long startTime;
    public final BitmapListPair quirkGuard;

    public UsbDeviceSession2(UsbDeviceConnection connection, UsbDevice device, FrameStream deviceConfig,
                             int flagsA, int flagsB, DeviceOptions options, CommandScript decoder,
                             DeviceProfile profile, DeviceState sink, long startTime) {

        this.connection = connection;
        this.device = device;
        this.deviceConfig = deviceConfig;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
        this.options = options;
        this.decoder = decoder;
        this.profile = profile;
        this.sink = sink;
        this.startTime = startTime;

        // The guard reaches the device through a new ControlSender on this session's connection;
        // with autoExposure off it stays null, so any user of it must check for null.
        if (options.autoExposure) {
            quirkGuard = new BitmapListPair(new ControlSender(connection, 1), 4);
        } else {
            quirkGuard = null;
        }
    }

    /**
     * If stop throws, interface release and close are both skipped. A failing interface release is
     * caught and discarded so that close still runs.
     */
    public final void release(List readyPool) {
        UsbDeviceConnection usbConnection = this.connection;
        this.deviceConfig.stop(readyPool);

        try {
            usbConnection.releaseInterface(this.device.getInterface(0));
        } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }

        usbConnection.close();
    }

    /**
     * With autoExposure on, every device gets AS_IS. Otherwise only the product id test can give
     * AS_IS, and null means no mode applies.
     */
    public final ChannelSwapMode resolveMode() {
        if (this.options.autoExposure) {
            return ChannelSwapMode.AS_IS;
        } else {
            List allowed = DeviceRegistry.INSTANCE.getCaptureSettings();
            int productId = this.device.getProductId();
            // && binds tighter than ||, so 26476 always qualifies, while 5963 needs
            // the registry's profile. Any other product returns null.
            if (productId == 26476 || productId == 5963 && DeviceRegistry.INSTANCE.hasProfile(productId)) {
                return ChannelSwapMode.AS_IS;
            } else {
                return null;
            }
        }
    }
}
