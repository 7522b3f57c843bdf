/*
 * Runs one attempt to bring up a USB capture stream, as a no-argument function that returns a
 * Boolean. The delegate is asked first; when it returns true nothing else runs and the result is
 * false. Otherwise the stream setup in CaptureSetup is tried first, then a vendor-mode step for
 * three listed modes, then sensor start, and each later step runs only while the earlier ones
 * returned null. All state comes from the constructor and is not changed here.
 */
package app.device2;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;
import java.util.List;

public final class CaptureJob implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.functions.Function0 delegate;
    public final Integer deviceId;
    public final CameraConfig config;
    public final UsbDeviceConnection connection;
    public final int interfaceIndex;
    public final boolean checkFirst;
    public final ClaimListener listener;
    public final List filters;
    public final MonoBinResult fallback;
    public final ClaimTimeout timeout;
    public final ArrayList queue;
    public final SaturnSensor primary;
    public final ClaimGuard guard;
    public final SaturnSensor secondary;

    public CaptureJob(kotlin.jvm.functions.Function0 delegate, Integer deviceId, CameraConfig config, UsbDeviceConnection connection, int interfaceIndex, boolean checkFirst, ClaimListener listener, List filters, MonoBinResult fallback, ClaimTimeout timeout, ArrayList queue, SaturnSensor primary, ClaimGuard guard, SaturnSensor secondary) {
        this.delegate = delegate;
        this.deviceId = deviceId;
        this.config = config;
        this.connection = connection;
        this.interfaceIndex = interfaceIndex;
        this.checkFirst = checkFirst;
        this.listener = listener;
        this.filters = filters;
        this.fallback = fallback;
        this.timeout = timeout;
        this.queue = queue;
        this.primary = primary;
        this.guard = guard;
        this.secondary = secondary;
    }

    @Override
    public final Object invoke() {
        // When the delegate returns true, the whole attempt is skipped and false is reported.
        if (((Boolean) this.delegate.invoke()).booleanValue()) {
            return Boolean.FALSE;
        }
        // A null from prepareStream sets the flag to true; a non-null result means the stream was
        // prepared, and the later steps are skipped.
        boolean claimFailedShutdown = CaptureSetup.prepareStream(this.listener, this.filters, this.fallback, this.connection, this.timeout, this.queue) == null;
        if (claimFailedShutdown) {
            Integer num = this.deviceId;
            if (num != null) {
                int i = this.config.mode;
                // applyVendorMode is called only for a non-null deviceId and one of these three
                // modes, because && stops before the call otherwise.
                if ((i == 17025 || i == 21297 || i == 22608) && CaptureSetup.applyVendorMode(this.connection, i, num, this.interfaceIndex, this.checkFirst) != null) {
                    claimFailedShutdown = false;
                }
            }
            if (claimFailedShutdown && CaptureSetup.startSensors(this.primary, this.guard, this.secondary, this.listener) != null) {
                claimFailedShutdown = false;
            }
        }
        // When any step returned non-null, the secondary sensor is stopped if there is one,
        // otherwise the listener is cancelled. True is returned only when every step tried
        // returned null.
        if (!claimFailedShutdown) {
            if (this.secondary != null) {
                this.secondary.stop();
            } else if (this.listener != null) {
                this.listener.cancel();
            }
        }
        return Boolean.valueOf(claimFailedShutdown);
    }
}
