/*
 * Bundles one sensor restart as a no-argument function that returns success, so it can be passed
 * as the restart callback of StreamStarter.startStream. Each call reports the sensor error state,
 * reruns configureReadout with the stored parameters and shared counters, and starts the sensor
 * only after a clean configuration.
 */
package app.device2

import android.hardware.usb.UsbDeviceConnection

/** Re-applies the readout configuration and restarts the sensor; true when both succeed. */
class SetupRunner(
    val width: Int,
    val height: Int,
    val bytesPerPixel: Int,
    val bin: Int,
    val deadline: Long,
    val stopCheck: () -> Boolean,
    val connection: UsbDeviceConnection,
    val sensor: SensorControl,
    val config: RoiSize,
    val exposure: ExposureSettings,
    val requestedMode: ReadMode?,
    val table: MonoBinResult,
    val serGeometry: Boolean?,
    val log: ArrayList<String>,
    val stuckConfigRecoveries: kotlin.jvm.internal.Ref.IntRef,
    val setupWideDowngrades: kotlin.jvm.internal.Ref.IntRef,
    val lastSetupWide: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val hasRoundtrip: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean {
        reportSensorError(sensor, log)
        // A null result means success; any other value is logged as the failure.
        val error = configureReadout(width, height, bytesPerPixel, bin, deadline, stopCheck,
            connection, sensor, config, exposure, requestedMode, table, serGeometry, log,
            stuckConfigRecoveries, setupWideDowngrades, lastSetupWide, hasRoundtrip)
        if (error != null) log.add("restart setup failed: $error")
        // Short-circuits, so startSensor is never called after a failed configuration.
        val entered = error == null && startSensor(sensor, log)
        if (!entered) reportSensorError(sensor, log)
        return entered
    }
}
