/*
 * Configures a HackRF through USB control transfers, then reads bulk sample data, converts each
 * block with a native HackRfDsp handle and passes the resulting pairs to a callback until active()
 * returns false or an error is thrown. On Android 8 and newer it keeps 32 UsbRequests queued and
 * waits on their completions; on older versions it loops on blocking bulkTransfer calls. The
 * requests list, dspHandle and closed are shared with close(), which frees the converter, the
 * requests and the connection; streamSamples itself does not free them on return or throw.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeoutException

class UsbHackRfStream(
    val connection: UsbDeviceConnection,
    val usbInterface: UsbInterface,
    val endpoint: UsbEndpoint,
) : AutoCloseable {
    /**
     * Each request is added here before initialize, so close() also cancels and closes a request
     * whose initialization failed.
     */
    val requests = ArrayList<UsbRequest>()
    var dspHandle = 0L
    var closed = false

    /**
     * active() is checked before setup, after setup and between reads. A stop request can
     * therefore lag by up to one 500 ms wait.
     */
    fun streamSamples(active: () -> Boolean, onSamples: (IntArray, Int) -> Unit) {
        if (!active()) {
            return
        }
        // A zero handle means the native converter could not be created, and check throws before
        // any USB traffic is sent.
        dspHandle = HackRfDsp.create()
        check(dspHandle != 0L) { "HackRF sample converter unavailable" }
        // Request 1 is sent with value 0 here and in close(), and with value 1 only once reading
        // is about to begin.
        ProtocolValidator.usbControl(ProtocolValidator.primary, this, 1, 0, ByteArray(0), 24)
        // Sample rate in Hz followed by the divider, both little-endian.
        val sampleRate = ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(SAMPLE_RATE_HZ)
            .putInt(1)
            .array()
        ProtocolValidator.usbControl(ProtocolValidator.primary, this, 6, 0, sampleRate, 12)
        ProtocolValidator.usbControl(ProtocolValidator.primary, this, 7, 46064, ByteArray(0), 16)
        // Frequency as whole MHz followed by the remaining Hz.
        val frequency = ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(1090)
            .putInt(0)
            .array()
        ProtocolValidator.usbControl(ProtocolValidator.primary, this, 16, 0, frequency, 12)
        ProtocolValidator.usbControl(ProtocolValidator.primary, this, 17, 0, ByteArray(0), 24)
        ProtocolValidator.usbControl(ProtocolValidator.primary, this, 23, 0, ByteArray(0), 24)
        ProtocolValidator.strictGainControl(this, 19)
        ProtocolValidator.strictGainControl(this, 20)

        // This second check skips queuing transfers and starting the stream if the caller stopped
        // during setup.
        if (!active()) {
            return
        }
        // Android 8+ waits on queued requests; older versions poll bulkTransfer.
        val waitForSamples =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        if (waitForSamples) {
            // Maps each request back to its own direct buffer, because requestWait returns only
            // the completed UsbRequest.
            val pendingBuffers = HashMap<UsbRequest, ByteBuffer>()
            repeat(USB_TRANSFER_COUNT) {
                val request = UsbRequest().also(requests::add)
                if (!request.initialize(connection, endpoint)) {
                    throw IOException("HackRF USB queue init failed")
                }
                val buffer =
                    ByteBuffer.allocateDirect(USB_BUFFER_BYTES)
                pendingBuffers[request] = buffer
                if (!request.queue(buffer)) {
                    throw IOException("HackRF USB queue failed")
                }
            }
            // The stream starts only after all 32 buffers are queued, so the device's first blocks
            // already have somewhere to land.
            ProtocolValidator.usbControl(ProtocolValidator.primary, this, 1, 1, ByteArray(0), 24)
            // One output array is reused for every block, so onSamples must copy anything it keeps
            // before it returns.
            val bridgedSamples = IntArray(2049)
            var lastSampleAt = SystemClock.elapsedRealtime()
            while (active()) {
                val request = try {
                    // Each wait lasts at most 500 ms. A timeout only retries; it fails once 3 s have
                    // passed since the last data block. A null completion means the device is gone.
                    connection.requestWait(500L)
                } catch (e: TimeoutException) {
                    // Example: if the last block arrived at 0 ms, timeouts up to 3000 ms retry and
                    // the first timeout past 3000 ms throws.
                    if (SystemClock.elapsedRealtime() - lastSampleAt > SAMPLE_TIMEOUT_MS) {
                        throw IOException(
                            "HackRF returned no samples for 3 seconds",
                        )
                    }
                    continue
                } ?: throw IOException("HackRF USB disconnected")
                val buffer = pendingBuffers[request]
                    ?: throw IOException("Unknown HackRF USB completion")
                // After completion, the buffer's position equals the bytes received. Zero counts
                // as an error here, whereas the legacy path just retries.
                val count = buffer.position()
                if (count <= 0) {
                    throw IOException("HackRF returned empty samples")
                }
                lastSampleAt = SystemClock.elapsedRealtime()
                val pairs = HackRfDsp.process(
                    dspHandle,
                    buffer,
                    count,
                    bridgedSamples,
                )
                // A negative pair count aborts the stream. Zero is valid and only skips the
                // callback.
                if (pairs < 0) {
                    throw IOException("HackRF sample converter rejected USB block")
                }

                // The buffer is requeued before onSamples runs, which keeps 32 transfers
                // outstanding while the callback works. If the callback throws, that request stays
                // queued until close() cancels it.
                buffer.clear()
                if (!request.queue(buffer)) {
                    throw IOException("HackRF USB requeue failed")
                }
                if (pairs > 0) {
                    onSamples(bridgedSamples, pairs)
                }
            }
        } else {
            // Each block is read into a heap array and staged in a reused direct buffer for
            // HackRfDsp.process. The valid length is passed as count, not taken from the buffer's
            // position.
            val buffer = ByteArray(LEGACY_TRANSFER_BYTES)
            val copy = ByteBuffer.allocateDirect(
                LEGACY_TRANSFER_BYTES,
            )
            val bridgedSamples = IntArray(2049)
            ProtocolValidator.usbControl(ProtocolValidator.primary, this, 1, 1, ByteArray(0), 24)
            var lastSampleAt = SystemClock.elapsedRealtime()
            while (active()) {
                val count = connection.bulkTransfer(
                    endpoint,
                    buffer,
                    buffer.size,
                    500,
                )
                // A zero or negative count covers both a timeout and a failed transfer, and either
                // one only retries until the 3 s limit passes.
                if (count <= 0) {
                    if (SystemClock.elapsedRealtime() - lastSampleAt > SAMPLE_TIMEOUT_MS) {
                        throw IOException(
                            "HackRF returned no samples for 3 seconds",
                        )
                    }
                    continue
                }
                lastSampleAt = SystemClock.elapsedRealtime()
                copy.clear()
                copy.put(buffer, 0, count)
                val pairs = HackRfDsp.process(
                    dspHandle,
                    copy,
                    count,
                    bridgedSamples,
                )
                if (pairs < 0) {
                    throw IOException("HackRF sample converter rejected USB block")
                }

                if (pairs > 0) {
                    onSamples(bridgedSamples, pairs)
                }
            }
        }
    }

    override fun close() {
        val openRequests = requests
        // Because of the closed flag, a second call returns before sending any USB traffic.
        if (closed) {
            return
        }
        closed = true
        try {
            try {
                // A failure to send the stop request is swallowed, so the requests are still
                // cancelled and the interface released.
                ProtocolValidator.usbControl(ProtocolValidator.primary, this, 1, 0, ByteArray(0), 24)
            } catch (ignored: Exception) {
            }
            openRequests.forEach(UsbRequest::cancel)
            connection.releaseInterface(usbInterface)
        } finally {
            // This runs even if cancel or releaseInterface throws. Resetting dspHandle afterwards
            // keeps a later call from destroying the same native handle again.
            connection.close()
            openRequests.forEach(UsbRequest::close)
            if (dspHandle != 0L) {
                HackRfDsp.destroy(dspHandle)
                dspHandle = 0L
            }
        }
    }

    private companion object {
        private const val SAMPLE_RATE_HZ = 8_000_000

        private const val SAMPLE_TIMEOUT_MS = 3_000L
        private const val USB_TRANSFER_COUNT = 32
        /**
         * Each transfer is 16,384 bytes, so 32 queued requests hold 524,288 bytes of direct
         * buffers while streaming.
         */
        private const val USB_BUFFER_BYTES = 8_192 * 2
        private const val LEGACY_TRANSFER_BYTES = USB_BUFFER_BYTES
    }
}
