/*
 * Bundles an open USB camera connection with its device, frame reader, profile, format, frame
 * geometry and exposure controller for one capture session. Only timing-table profiles get a pump
 * object, built on the same connection. getMode picks a GainSpec from the profile and the device's
 * product id, and release tears the session down.
 */
package app.device2;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.List;

public final class UsbCameraSession {
    public final UsbDeviceConnection connection;
    public final UsbDevice device;
    public final UsbFrameReader observer;
    public final int index;
    public final int pipeIndex;
    public final CameraProfile profile;
    public final MonoBinResult format;
    public final FrameGeometry geometry;
    public final ExposureController settings;
    public final long timeoutNanos;
    public final c6.r_2 pump;

    public UsbCameraSession(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, UsbFrameReader frameReader, int index, int pipeIndex, CameraProfile cameraProfile, MonoBinResult monoBinResult, FrameGeometry frameGeometry, ExposureController exposureController, long timeoutNanos) {
        this.connection = usbDeviceConnection;
        this.device = usbDevice;
        this.observer = frameReader;
        this.index = index;
        this.pipeIndex = pipeIndex;
        this.profile = cameraProfile;
        this.format = monoBinResult;
        this.geometry = frameGeometry;
        this.settings = exposureController;
        this.timeoutNanos = timeoutNanos;
        // pump stays null for every other profile, so any use of it must check for null.
        this.pump = cameraProfile.usesTimingTable ? new c6.r_2(new ExposureSettings(usbDeviceConnection, 1), 11) : null;
    }

    /**
     * The frame reader stops first, then interface 0 is released. A failure while releasing goes
     * to createFailure, and the connection is closed anyway.
     */
    public final void release(List list) {
        UsbDeviceConnection usbDeviceConnection = this.connection;
        this.observer.stop(list);
        try {
            usbDeviceConnection.releaseInterface(this.device.getInterface(0));
        } catch (Throwable th) {
            kotlin.ResultKt.createFailure(th);
        }
        usbDeviceConnection.close();
    }

    public final GainSpec getMode() {
        if (this.profile.usesTimingTable) {
            return GainSpec.AS_IS;
        }
        kotlin.Lazy profiles = CameraSetupKt.profiles;
        int productId = this.device.getProductId();
        // Returns AS_IS for product id 26476, or for 5963 when isSpecialSensor also holds for it;
        // every other device without a timing-table profile gets null.
        return (productId == 26476 || (productId == 5963 && CameraSetupKt.isSpecialSensor(productId))) ? GainSpec.AS_IS : null;
    }
}
