/*
 * Holds the open USB connection and helpers of one camera session, and releases them exactly once.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

class CameraSession internal constructor(
  val connection: UsbDeviceConnection,
  val device: UsbDevice,
  val interfaceId: Int,
  val handler: FrameStream,
  internal val observer: CameraProfile,
  val reading: ProtocolRunner,
  val lock: ReentrantLock,
  val closed: AtomicBoolean,
  internal val listener: FrameBinner,
  val timeoutMs: Int,
  val retryCount: Int,
  val enabled: Boolean,
  val startedAt: Long,
) {
  fun release(log: MutableList<String>?) {
    // The compare-and-set lets release run only once; exposure is cancelled and streams stopped
    // before the interface is released, and the connection closes even if stopping throws.
    if (!closed.compareAndSet(false, true)) return
    handler.cancelExposure()
    try {
      handler.stop(log)
    } finally {
      runCatching { connection.releaseInterface(device.getInterface(interfaceId)) }
      connection.close()
    }
  }

  companion object {
    // Null when the camera reports that no temperature reading is available.
    @JvmStatic
    fun temperatureC(session: CameraSession): Double? {
      val values = session.reading.variables.toMap()
      // A missing availability entry does not count as unavailable; the reading itself is then
      // returned, or null if absent.
      if (values["temperatureAvailable"] as Double? == 0.0) return null
      return values["temperatureC"] as Double?
    }
  }
}
