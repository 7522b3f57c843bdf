package com.solriza.planitearth

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * A streaming Player One camera: its connection and frame reader, the recording it was started
 * with, its profile and settings, and the exposure from which starts are timed (null when none).
 */
class PlayerOneStream(
    @JvmField val connection: UsbDeviceConnection,
    @JvmField val device: UsbDevice,
    @JvmField val reader: FrameStream,
    @JvmField val script: CommandScript,
    @JvmField val profile: TileConfig,
    @JvmField val config: StreamConfig,
    @JvmField val exposureLimit: Long?,
) {
    /** Stops the reader, logging into log; its stop action stops the sensor and closes the connection. */
    fun deliver(log: MutableList<String>?) = reader.stop(log)
}
