/*
 * Streams samples from a USB receiver over an Android UsbDeviceConnection. stream sends a fixed
 * series of control requests through KeyAttestation, then reads bulk blocks until alive returns
 * false. Each block is converted by a native HackRfDsp handle into interleaved ints for the
 * emitter. Below API 26 it uses blocking bulkTransfer, and from API 26 it keeps 32 UsbRequest
 * buffers queued and requeues each as it completes. Both paths throw IOException after 3 seconds
 * without data, and close undoes the setup.
 */
package app.device2

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.Build
import android.os.SystemClock

import callbacks.SampleSink
import com.solriza.planitearth.HackRfDsp
import handlers.BitmapConsumer

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeoutException

class UsbConnectionHolder(
    val connection: UsbDeviceConnection,
    val usbInterface: UsbInterface,
    val endpoint: UsbEndpoint,
) : AutoCloseable {
    /**
     * Each UsbRequest created by stream is recorded before it is initialized, so close can cancel
     * and close it even if setup failed partway.
     */
    val requests = ArrayList<UsbRequest>()
    var closed = false
    /**
     * Zero means no native converter; stream sets it and close frees it and resets it to zero.
     */
    var converterHandle = 0L
    val control = BitmapConsumer(this, 14)

    /**
     * Blocks the calling thread. alive is checked before setup, after setup and before each read,
     * so a false result stops without further requests. Failures propagate as exceptions, and
     * cleanup is left to close.
     */
    fun stream(alive: KeepRunning, emitter: SampleSink) {
        val ctx = KeyAttestation.defaultInstance
        if (!alive()) return
        converterHandle = HackRfDsp.create()
        // A zero handle from create means no converter, which aborts with IllegalStateException
        // before any control request.
        check(converterHandle != 0L) { "HackRF sample converter unavailable" }
        // Request 0x01 with value 0 here is the same request close sends; value 1 is sent only
        // once the read path is ready.
        KeyAttestation.usbControlTransfer(ctx, control, 0x01, 0x0000, null, 24)
        // Sample rate 8 MHz with divider 1.
        KeyAttestation.usbControlTransfer(
            ctx,
            control,
            0x06,
            0,
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(8_000_000).putInt(1).array(),
            12,
        )
        KeyAttestation.usbControlTransfer(ctx, control, 0x07, 46064, null, 16)
        KeyAttestation.usbControlTransfer(
            ctx,
            control,
            0x10,
            0,
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1090).putInt(0).array(),
            12,
        )
        KeyAttestation.usbControlTransfer(ctx, control, 0x11, 0, null, 24)
        KeyAttestation.usbControlTransfer(ctx, control, 0x17, 0, null, 24)
        KeyAttestation.readInt(control, 0x13)
        KeyAttestation.readInt(control, 0x14)
        if (!alive()) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Each blocking read takes up to 16,384 bytes with a 500 ms timeout and is copied into
            // a direct buffer for the native converter.
            val raw = ByteArray(16_384)
            val buffer = ByteBuffer.allocateDirect(raw.size)
            val interleaved = IntArray(2049)
            KeyAttestation.usbControlTransfer(ctx, control, 0x01, 0x0001, null, 24)
            var lastData = SystemClock.elapsedRealtime()
            while (alive()) {
                val read = connection.bulkTransfer(endpoint, raw, raw.size, 500)
                // A zero or negative read, including a timeout, is retried until 3,000 ms have
                // passed since the last data, and then the stream fails.
                if (read <= 0) {
                    if (SystemClock.elapsedRealtime() - lastData > 3_000L) {
                        throw IOException("HackRF returned no samples for 3 seconds")
                    }
                    continue
                }
                lastData = SystemClock.elapsedRealtime()
                buffer.clear()
                buffer.put(raw, 0, read)
                val frames = HackRfDsp.process(converterHandle, buffer, read, interleaved)
                if (frames < 0) throw IOException("HackRF sample converter rejected USB block")
                // emitter gets the same interleaved array for every block, so its contents are
                // overwritten by the next conversion.
                if (frames > 0) emitter(interleaved, frames)
            }
        } else {
            // Maps each request to its buffer, because a completion returns only the request.
            val inFlight = HashMap<UsbRequest, ByteBuffer>()
            // All 32 requests of 16,384 bytes are queued before request 0x01 with value 1 is sent.
            repeat(32) {
                val request = UsbRequest().also { requests.add(it) }
                if (!request.initialize(connection, endpoint)) throw IOException("HackRF USB queue init failed")
                val buffer = ByteBuffer.allocateDirect(16_384).also { inFlight[request] = it }
                if (!request.queue(buffer)) throw IOException("HackRF USB queue failed")
            }
            KeyAttestation.usbControlTransfer(ctx, control, 0x01, 0x0001, null, 24)
            val interleaved = IntArray(2049)
            var lastData = SystemClock.elapsedRealtime()
            while (alive()) {
                val completed = try {
                    // A null completion counts as a disconnect, and a TimeoutException is retried
                    // until 3 seconds pass without data.
                    NotificationHelper.waitForUsbRequestLong(connection)
                        ?: throw IOException("HackRF USB disconnected")
                } catch (ignored: TimeoutException) {
                    if (SystemClock.elapsedRealtime() - lastData > 3_000L) {
                        throw IOException("HackRF returned no samples for 3 seconds")
                    }
                    continue
                }
                val buffer = inFlight[completed] ?: throw IOException("Unknown HackRF USB completion")
                // After completion the buffer's position is the byte count received, so zero fails
                // the stream.
                val read = buffer.position()
                if (read <= 0) throw IOException("HackRF returned empty samples")
                lastData = SystemClock.elapsedRealtime()
                val frames = HackRfDsp.process(converterHandle, buffer, read, interleaved)
                if (frames < 0) throw IOException("HackRF sample converter rejected USB block")
                // The buffer is cleared and requeued before emitting, so the device can fill it
                // while the emitter runs on the separate interleaved array.
                buffer.clear()
                if (!completed.queue(buffer)) throw IOException("HackRF USB requeue failed")
                if (frames > 0) emitter(interleaved, frames)
            }
        }
    }

    /**
     * The closed flag makes repeated calls do nothing, and a failing stop request is ignored so
     * cleanup continues.
     */
    override fun close() {
        val currentConnection = connection
        val ownedRequests = requests
        if (closed) return
        closed = true
        try {
            try { KeyAttestation.usbControlTransfer(KeyAttestation.defaultInstance,
                control, 0x01, 0x0000, null, 24) } catch (ignored: Exception) {}
            ownedRequests.forEach(UsbRequest::cancel)
            currentConnection.releaseInterface(usbInterface)
        } finally {
            // The finally block still closes the connection and requests and frees the converter
            // if cancel or releaseInterface throws.
            currentConnection.close()
            ownedRequests.forEach(UsbRequest::close)
            if (converterHandle != 0L) { HackRfDsp.destroy(converterHandle); converterHandle = 0L }
        }
    }
}
