// Stand-ins for USB devices on the test bench: devices that answer control and bulk transfers, with Robolectric shadows for UsbManager, UsbDeviceConnection and UsbRequest.
package com.solriza.planitearth

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

/** One control transfer as the device saw it: setup fields and, for OUT transfers, the data stage. */
data class Control(val type: Int, val request: Int, val value: Int, val index: Int, val data: List<Int>)

/** A USB peripheral on the test bench: it answers the transfers made on its connections. */
open class FakeDevice(val device: UsbDevice) {
    val controls = CopyOnWriteArrayList<Control>()
    val bulkIn = LinkedBlockingQueue<ByteArray>()
    val interruptIn = LinkedBlockingQueue<ByteArray>()
    open val descriptors: ByteArray? = null

    /** Set once unplugged: transfers and requests on its connections fail, as on a device that is gone. */
    @Volatile var detached = false

    /** A GET-type request fills [into]; the default device has nothing to say. */
    open fun answer(request: Control, into: ByteArray): Int = 0
    open fun received(endpoint: UsbEndpoint, bytes: ByteArray) {}
    open fun sent(request: Control) {}

    fun control(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int): Int {
        if (detached) return -1
        val out = type and UsbConstants.USB_DIR_IN == 0
        val data = if (out && buffer != null) buffer.copyOfRange(offset, offset + length).map { it.toInt() and 0xff } else emptyList()
        val setup = Control(type, request, value, index, data)
        controls += setup
        if (out) {
            sent(setup)
            return length
        }
        val reply = ByteArray(length)
        val n = answer(setup, reply)
        if (n > 0) reply.copyInto(buffer!!, offset, 0, n)
        return n
    }

    /** Reads queued through UsbRequest, oldest first; each completes with the next bulk IN bytes, or at once once cancelled. */
    val queuedReads = LinkedBlockingQueue<QueuedRead>()

    /** Completes the oldest queued read. Every wait here, 0 included, lasts up to 50 ms before it times out. */
    fun requestWait(timeout: Long): UsbRequest? {
        if (detached) return null
        val read = queuedReads.peek() ?: return null
        if (!read.cancelled) {
            val next = bulkIn.poll(if (timeout in 1..49) timeout else 50, TimeUnit.MILLISECONDS) ?: throw TimeoutException()
            read.buffer.put(next, 0, minOf(next.size, read.buffer.remaining()))
        }
        queuedReads.remove(read)
        return read.request
    }

    fun bulk(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (detached) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            received(endpoint, buffer.copyOfRange(offset, offset + length))
            return length
        }
        // An IN endpoint with nothing queued times out.
        val queue = if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) bulkIn else interruptIn
        val next = queue.poll(minOf(timeout, 50).toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(next.size, length)
        next.copyInto(buffer, offset, 0, n)
        return n
    }
}

/** One asynchronous read waiting on a device: the request and the buffer it fills. */
class QueuedRead(val request: UsbRequest, val buffer: ByteBuffer) {
    @Volatile var cancelled = false
}

/** The bench: attached stand-ins by device name, and the permission requests waiting for the user. */
object UsbBench {
    val devices = ConcurrentHashMap<String, FakeDevice>()
    val requests = CopyOnWriteArrayList<Pair<UsbDevice, PendingIntent>>()

    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)

    fun attach(fake: FakeDevice, granted: Boolean = true): FakeDevice {
        devices[fake.device.deviceName] = fake
        fake.detached = false
        shadowOf(manager).addOrUpdateUsbDevice(fake.device, granted)
        return fake
    }

    fun detach(fake: FakeDevice) {
        fake.detached = true
        shadowOf(manager).removeUsbDevice(fake.device)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, fake.device),
        )
    }

    /** The user answers the permission dialog that is up. */
    fun answer(granted: Boolean) {
        val (device, intent) = requests.removeAt(0)
        if (granted) shadowOf(manager).addOrUpdateUsbDevice(device, true)
        intent.send(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    fun reset() {
        devices.clear()
        requests.clear()
        ShadowUsbManager.reset()
    }
}

fun endpoint(address: Int, type: Int, packet: Int = 64) = UsbEndpoint(address, type, packet, 0)

fun usbInterface(id: Int, cls: Int, subclass: Int, vararg endpoints: UsbEndpoint) =
    UsbInterface(id, 0, null, cls, subclass, 0).apply { setEndpoints(endpoints) }

fun usbDevice(name: String, vendorId: Int, productId: Int, product: String?, vararg interfaces: UsbInterface): UsbDevice {
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(interfaces) }
    return UsbDevice.Builder(
        name, vendorId, productId, 0, 0, 0, "Stand-in", product, "1.00",
        arrayOf(configuration), null, false, false, false, false, false,
    ).build(object : android.hardware.usb.IUsbSerialReader {
        override fun getSerial(packageName: String?) = "0001"
        override fun asBinder() = null
    })
}

@Implements(UsbDeviceConnection::class)
class FakeUsbConnectionShadow : ShadowUsbDeviceConnection() {
    @RealObject lateinit var real: UsbDeviceConnection

    private fun fake(): FakeDevice =
        UsbBench.devices.getValue(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        fake().control(type, request, value, index, buffer, 0, length)

    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int) =
        fake().control(type, request, value, index, buffer, offset, length)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
        fake().bulk(endpoint, buffer, offset, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        fake().bulk(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun requestWait(): UsbRequest? = fake().requestWait(0)

    @Implementation
    override fun requestWait(timeout: Long): UsbRequest? = fake().requestWait(timeout)

    @Implementation
    protected fun getRawDescriptors(): ByteArray? = fake().descriptors

    @Implementation
    protected fun getFileDescriptor(): Int = -1
}

@Implements(UsbManager::class)
class FakeUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        UsbBench.requests += device to intent
    }
}

/** UsbRequest on the bench: a queued read waits on its device until the connection's requestWait completes it. */
@Implements(UsbRequest::class)
class FakeUsbRequestShadow {
    @RealObject lateinit var real: UsbRequest
    private var device: FakeDevice? = null
    private var queued: QueuedRead? = null

    @Implementation
    protected fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        device = UsbBench.devices.getValue(ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName)
        return true
    }

    @Implementation
    protected fun queue(buffer: ByteBuffer): Boolean {
        if (device!!.detached) return false
        val read = QueuedRead(real, buffer)
        queued = read
        device!!.queuedReads += read
        return true
    }

    @Implementation
    protected fun cancel(): Boolean {
        queued?.cancelled = true
        return true
    }

    @Implementation
    protected fun close() {}
}
