/*
 * Runs one deferred job chosen by kind. Kinds 0 to 4 read a camera temperature, through USB
 * control transfers or a camera procedure. Kind 5 forces a Lazy, kind 6 runs a Runnable, and any
 * other kind runs a blocking watchdog. The readers that share a device with capture use tryLock or
 * a busy flag, so that a reading never waits on a frame. When they skip a read, they return a
 * cached value or null.
 */
package com.solriza.planitearth


import android.hardware.usb.UsbDeviceConnection
import android.util.Log

/**
 * Deferred task picked by [kind]. Kinds 0-4 read a camera's temperature and return
 * {"temperatureC": value-or-null}; the other kinds run small helpers for [target].
 */
class TemperatureReader(val target: Any, val kind: Int) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> mapOf("temperatureC" to readPlayerOneTemperature(target as PlayerOneStream))
        1 -> mapOf("temperatureC" to readColibriTemperature(target as UsbStreamSession))
        2 -> mapOf("temperatureC" to readZwoTemperature(target as UsbDeviceSession2))
        3 -> mapOf("temperatureC" to readCameraTemperature(target as CameraSession))
        4 -> mapOf("temperatureC" to readToupTekTemperature(target as UsbDeviceSession))
        // The Lazy's value is computed on this call if it has not been computed yet.
        5 -> (target as Lazy<*>).value
        6 -> {
            (target as Runnable).run()
            null
        }
        else -> runWatchdog(target as RtlSdrAdsbReceiver)
    }

    // A raw value of 62536 (0xF448) gives no reading.
    private fun readPlayerOneTemperature(stream: PlayerOneStream): Double? {
        val buffer = ByteArray(8)
        if ((stream.connection as UsbDeviceConnection).controlTransfer(192, 168, 0, 0, buffer, 8, 500) >= 2) {
            // The bytes are little-endian signed tenths of a degree: 0xFF38 becomes -200, which is
            // -20.0.
            val raw = ((buffer[1].toInt() and 0xFF) shl 8) or (buffer[0].toInt() and 0xFF)
            if (raw != 62536) return raw.toShort() / 10.0
        }
        return null
    }

    private fun readColibriTemperature(camera: UsbStreamSession): Double? {
        val lock = camera.lock
        val closed = camera.cancelled
        // Cancellation is checked before and after tryLock, so no transfer starts on a closed
        // session. A held lock skips the read instead of blocking capture.
        if (closed.get() || !lock.tryLock()) return null
        try {
            if (closed.get()) return null
            return runCatching {
                val driver = camera.driver
                val buffer = ByteArray(2)
                val read = driver.usbControl(192, 179, 0, 0, buffer, buffer.size, 500)
                if (read != buffer.size) return@runCatching driver.cachedValue
                // The temperature is the top 12 bits of a little-endian word, as signed sixteenths
                // of a degree: 0xFF80 shifts to 0xFF8, which is -8, or -0.5.
                val rawTwelveBit = ((buffer[1].toInt() and 0xFF) shl 8) or (buffer[0].toInt() and 0xFF)
                val signedTwelveBit = (rawTwelveBit ushr 4).let { raw ->
                    if (raw >= 0x800) raw - 0x1000 else raw
                }
                // A zero result is treated as invalid and keeps the cached value. A short read
                // also returns the cached value, and an exception gives null.
                if (signedTwelveBit != 0) {
                    driver.cachedValue = signedTwelveBit / 16.0
                }
                driver.cachedValue
            }.getOrNull()
        } finally {
            lock.unlock()
        }
    }

    private fun readZwoTemperature(camera: UsbDeviceSession2): Double? {
        val sensor = camera.sink ?: return null
        // While the capture is busy only the cached value is returned.
        val busy = camera.quirkGuard?.exposure?.busy == true
        return synchronized(sensor) {
            if (busy) {
                sensor.cachedValue
            } else {
                val buffer = ByteArray(2)
                val read = runCatching {
                    sensor.device.connection.controlTransfer(192, 179, 0, 0, buffer, 2, 500)
                }.getOrDefault(-1)
                if (read == 2) {
                    // This is the same 12-bit value, built from the high byte shifted by 4 and the
                    // upper nibble of the low byte. It is truncated to one decimal: raw 403 gives
                    // 25.1875, then 25.1.
                    val raw = ((buffer[1].toInt() and 0xFF) shl 4) or ((buffer[0].toInt() and 0xFF) ushr 4)
                    if (raw != 0) {
                        sensor.cachedValue = ((if (raw > 2047) raw - 4096 else raw) / 16.0f * 10.0f).toInt() / 10.0
                    }
                }
                sensor.cachedValue
            }
        }
    }

    /**
     * Reads register 0x6000 (big-endian, tenths of a degree C); a zero reading is retried once.
     */
    private fun readToupTekTemperature(device: UsbDeviceSession): Double? {
        if ((device.request as CameraProfile2).protocol != 1) return null
        val connection = device.connection as UsbDeviceConnection
        for (attempt in 0 until 2) {
            val b = ByteArray(2)
            // A failed probe or a short transfer stops at once. Only a zero value is retried,
            // after 20 ms.
            if (!ToupTekCamera.probeAcknowledged(connection, 24576, 0) ||
                connection.controlTransfer(192, 10, 0, 24576, b, b.size, 500) != 2
            ) break
            // The value is big-endian: 0x00FA is 250, or 25.0.
            val raw = (((b[0].toInt() and 0xFF) shl 8) or (b[1].toInt() and 0xFF)).toShort()
            if (raw.toInt() != 0) return raw / 10.0
            Thread.sleep(20)
        }
        return null
    }

    private fun readCameraTemperature(camera: CameraSession): Double? {
        val observer = camera.observer
        val reading = camera.reading
        val guard = camera.lock
        // Never wait on the camera lock.
        if (camera.closed.get() ||
            !observer.program.getJSONObject("procedures").has("temperature") ||
            !guard.tryLock()
        ) return null
        try {
            // The session can close between the first check and tryLock.
            if (camera.closed.get()) return null
            // While a timed exposure runs, the temperature procedure is skipped unless the
            // device allows it.
            if ((reading.variables.toMap()["timed"] as Double?) == 1.0 &&
                !observer.capabilities.optBoolean("temperatureWhileTimed", false)) {
                return CameraSession.temperatureC(camera)
            }
            // A null procedure result leads to reading the stored temperature. Any other result
            // gives null.
            if (reading.runProcedure("temperature") == null) {
                return CameraSession.temperatureC(camera)
            }
            return null
        } finally {
            guard.unlock()
        }
    }

    // Checks every 15 s and stops the RTL-SDR reader once it has been idle for more than 90 s.
    private fun runWatchdog(receiver: RtlSdrAdsbReceiver) {
        var idle: Long
        do {
            // Idle time is measured from the last snapshot. With 15 s checks, the stop can come up
            // to about 105 s after that snapshot.
            Thread.sleep(15000L)
            idle = System.currentTimeMillis() - receiver.lastSnapshotMillis
        } while (idle <= 90000L)
        synchronized(receiver.lock) {
            val reader = receiver.reader
            // A reader that was already cleared is left alone. The watchdog job then ends.
            if (reader != null) {
                Log.i("RtlSdrAdsb", "watchdog stopping RTL-SDR reader idle for ${idle}ms")
                reader.stopWorker()
                receiver.reader = null
            }
        }
    }
}
