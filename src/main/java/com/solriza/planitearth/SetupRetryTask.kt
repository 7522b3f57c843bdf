/*
 * Runs one restart attempt for a sensor. It logs the sensor fault, reconfigures the sensor through
 * ZwoCameraCapture, starts it, and logs the fault again if either step fails. All messages go into
 * the shared log list the caller passes in.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection

/**
 * Re-runs sensor setup on [handle] with [table] and starts it once. A failed setup or start
 * yields `false`, with the fault reported again.
 */
class SetupRetryTask(
    val rows: Int,
    val columns: Int,
    val channels: Int,
    val bitDepth: Int,
    val timeoutMillis: Long,
    val fallback: () -> Boolean,
    val usbConnection: UsbDeviceConnection,
    val handle: Asi174Sensor,
    val options: SensorGeometry2,
    val transfer: ControlTransfer,
    val sink: DeviceProfile,
    val table: CommandScript,
    val strict: Boolean?,
    val log: ArrayList<Any?>,
    val firstRef: kotlin.jvm.internal.Ref.IntRef,
    val secondRef: kotlin.jvm.internal.Ref.IntRef,
    val counterA: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val verbose: Boolean,
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        ZwoCameraCapture.reportSensorFault(handle, log)
        // The fields are passed under different parameter names: fallback becomes shouldStop,
        // strict becomes fuzzCandidateIndex, and the two t_2 refs and the v_2 counter become the
        // three settings arguments.
        val settingsError = ZwoCameraCapture.configureSensor(
            rows =rows, columns =columns, channels =channels, bitDepth =bitDepth,
            timeoutMs =timeoutMillis, shouldStop =fallback,
            usbConnection =usbConnection, handle =handle,
            options =options, transfer =transfer,
            sink =sink, table =table,
            fuzzCandidateIndex =strict, log =log,
            wrapVerificationSettings =firstRef, differentialSettings =secondRef, fuzzReportSettings =counterA,
            verbose =verbose,
        )
        if (settingsError != null) log.add("restart setup failed: $settingsError")
        // The && short-circuits, so startSensor is called only when configureSensor returned null.
        val restarted = settingsError == null && ZwoCameraCapture.startSensor(handle, log)
        if (!restarted) ZwoCameraCapture.reportSensorFault(handle, log)
        return restarted
    }
}
