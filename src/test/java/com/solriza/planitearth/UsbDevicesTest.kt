/*
 * Drives MainActivity's platform channels end to end under Robolectric, with fake USB devices
 * served through shadowed UsbManager and connection classes. Each fake extends FakeDevice. It
 * supplies raw descriptors and reacts to bulk writes (received), control writes (sent) and control
 * reads (answer), queuing its replies on bulkIn or interruptIn. Tests attach fakes to UsbBench,
 * call channel methods through the activity engine's dart executor, and then compare the replies,
 * the messages sent back to Dart and the control requests each fake recorded. Every test starts
 * from a reset bench, an emptied HandleRegistry and a fresh activity, and the bench is reset again
 * afterwards.
 */
package com.solriza.planitearth

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSystemClock

/** A PTP still camera: every command container is answered with an OK response of the same transaction. */
class PtpCamera(name: String = "/dev/bus/usb/001/002", vendor: Int = 0x04CB, product: Int = 0x02E3) : FakeDevice(
    usbDevice(
        name, vendor, product, "X-Stand-in",
        usbInterface(
            0, UsbConstants.USB_CLASS_STILL_IMAGE, 1,
            endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512),
            endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512),
            endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8),
        ),
    ),
) {
    // The device descriptor: USB 2.0, vendor 04CB, product 02E3.
    override val descriptors = byteArrayOf(18, 1, 0x00, 0x02, 0, 0, 0, 64, 0xCB.toByte(), 0x04, 0xE3.toByte(), 0x02, 0, 1, 1, 2, 3, 1)

    /**
     * Answers only command containers: writes of at least 12 bytes with type 1 at byte 4. Data
     * containers and short writes get nothing back. The reply is a 12-byte response of type 3 that
     * carries the OK code and bytes 8–11 of the command. So OpenSession with transaction 7 is
     * answered 12,0,0,0,3,0,1,0x20,7,0,0,0, the bytes the first camera test reads back.
     */
    override fun received(endpoint: UsbEndpoint, bytes: ByteArray) {
        if (bytes.size >= 12 && bytes[4].toInt() == 1) {
            bulkIn += byteArrayOf(12, 0, 0, 0, 3, 0, 0x01, 0x20) + bytes.copyOfRange(8, 12)
        }
    }
}

/** A UVC capture device (a USB HDMI grabber): its descriptors, USB 2.0, and a video interface. */
class UvcGrabber(name: String = "/dev/bus/usb/001/007", vendor: Int = 0x534D, product: Int = 0x2109) :
    FakeDevice(usbDevice(name, vendor, product, "USB Video", usbInterface(1, UsbConstants.USB_CLASS_VIDEO, 2))) {
    /**
     * A device descriptor followed by one interface descriptor. The UVC test expects these bytes
     * to be handed to the native stream when the grabber is opened.
     */
    override val descriptors = byteArrayOf(18, 1, 0x00, 0x02, 0xEF.toByte(), 2, 1, 64, 0x4D, 0x53, 0x09, 0x21, 0, 1, 1, 2, 0, 1) +
        byteArrayOf(9, 4, 1, 0, 0, 14, 2, 0, 0)
}

/** A USB-serial adapter with a loopback plug: every byte written comes back. */
class SerialAdapter(vendorId: Int, vararg interfaces: UsbInterface, name: String = "/dev/bus/usb/001/003", product: Int = 0x6001) :
    FakeDevice(usbDevice(name, vendorId, product, "Serial stand-in", *interfaces)) {
    // Device, configuration, interface and one 512-byte bulk endpoint: a high-speed USB 2.0 link.
    override val descriptors = byteArrayOf(18, 1, 0x00, 0x02, 0, 0, 0, 64, 3, 4, 1, 0x60, 0, 6, 1, 2, 3, 1) +
        byteArrayOf(9, 2, 32, 0, 1, 1, 0, 0x80.toByte(), 50) + byteArrayOf(9, 4, 0, 0, 2, 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 2) +
        byteArrayOf(7, 5, 0x81.toByte(), 2, 0x00, 0x02, 0)

    /**
     * The loopback: every bulk write is queued whole on bulkIn. A write of ":G#" is therefore read
     * back as the same three bytes and reaches Dart as onData.
     */
    override fun received(endpoint: UsbEndpoint, bytes: ByteArray) {
        bulkIn += bytes
    }

    companion object {
        /**
         * Builds an adapter with one interface of class, subclass and protocol 0xff and a 512-byte
         * bulk IN/OUT pair. Only the vendor id tells the chips in the tests apart; for example,
         * 0x0403 is listed with serialKind "ftdi".
         */
        fun bridgeChip(vendorId: Int, product: Int = 0x6001, name: String = "/dev/bus/usb/001/003") = SerialAdapter(
            vendorId,
            usbInterface(
                0, 0xff, 0xff,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512),
                endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512),
            ),
            name = name, product = product,
        )
    }
}

/**
 * One HID interface with a single 64-byte interrupt IN endpoint at 0x81, shared by the focuser and
 * the filter wheel. Both fakes answer over control transfers only, through sent and answer.
 */
private fun hidInterface() = usbInterface(0, UsbConstants.USB_CLASS_HID, 0, endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64))

/**
 * The ZWO focuser with [packet]-byte reports (a read of another size stalls): its status report and its
 * move/settings report share one layout, the position's top byte (index 6) read only in the 24-bit form.
 */
class Focuser(val packet: Int = 64, name: String = "/dev/bus/usb/001/004", vendor: Int = 0x03C3, product: Int = 0x1F10) :
    FakeDevice(usbDevice(name, vendor, product, "EAF", hidInterface())) {
    // The 15-byte report that status reads return and that move or settings writes replace. Index
    // 3 is what the tests treat as the moving flag. Bytes 7–8 hold the position (0x27,0x10 =
    // 10000), and bytes 13–14 hold 0xEA60 = 60000, the maxStep the open test expects.
    var report = intArrayOf(0x7e, 0x5a, 0x03, 0, 3, 0, 0, 0x27, 0x10, 0, 0, 0, 0x01, 0xea, 0x60)

    // Only request 0x09 with at least 15 data bytes starting 7E 5A 03 replaces the report; every
    // other control write is ignored. The first 15 bytes are kept with index 3 cleared, so a
    // status read after any move or settings write shows not moving.
    override fun sent(request: Control) {
        if (request.request == 0x09 && request.data.size >= 15 && request.data.take(3) == listOf(0x7e, 0x5a, 0x03)) {
            report = request.data.take(15).toIntArray().also { it[3] = 0 }
        }
    }

    // A read whose buffer is not packet - 1 bytes long (63 for the default 64) returns -1, which
    // the tests treat as a stall. Otherwise the 15 report bytes fill the front of the buffer and
    // the whole buffer length is returned. With packet = 16 the buffer is exactly the report.
    override fun answer(request: Control, into: ByteArray): Int {
        if (into.size != packet - 1) return -1
        report.forEachIndexed { i, b -> into[i] = b.toByte() }
        return into.size
    }

    // Built from bytes 7 and 8 only, so a write carrying 0x30,0x39 there reads back as 12345.
    val position get() = (report[7] shl 8) or report[8]
}

/**
 * The ZWO filter wheel with [slots] slots and [packet]-byte reports (a read of another size stalls). A status read
 * answers its state and slot; after a move the wheel reads as moving once, then at the new slot.
 */
class FilterWheel(
    val slots: Int = 5, var prefix: ByteArray = ByteArray(0), val packet: Int = 64,
    name: String = "/dev/bus/usb/001/006", vendor: Int = 0x03C3, product: Int = 0x1F01,
) : FakeDevice(usbDevice(name, vendor, product, "EFW", hidInterface())) {
    /**
     * The slot a status read reports. Tests may set it directly, as the short-report test does
     * with 6.
     */
    var slot = 1
    /**
     * The slot asked for by the last move. It stays pending until one status read has shown the
     * wheel moving.
     */
    private var target: Int? = null
    /**
     * When set, this is answered verbatim instead of the built status, so tests can feed short or
     * error replies.
     */
    var reply: ByteArray? = null

    /**
     * Records the target from byte 4 of a request 0x09 whose data starts 7E 5A 02 02. A second
     * such write before any read simply replaces the target.
     */
    override fun sent(request: Control) {
        val d = request.data
        if (request.request == 0x09 && d.size >= 5 && d.take(4) == listOf(0x7e, 0x5a, 0x02, 0x02)) target = d[4]
    }

    /**
     * Returns -1 unless the buffer is packet - 1 bytes. Otherwise the reply is the prefix followed
     * by a 9-byte status: byte 3 is 4 while a move is pending and 0 otherwise, the slot is at byte
     * 6 and the slot count at byte 8. After a move to 3, the first read shows state 4 at the old
     * slot and the next shows state 0 at slot 3.
     */
    override fun answer(request: Control, into: ByteArray): Int {
        if (into.size != packet - 1) return -1
        val state = if (target != null) 4 else 0
        // With a two-byte prefix the 7E 5A header starts at index 2, which the 16-byte-report test
        // depends on.
        val bytes = reply ?: (prefix + byteArrayOf(0x7e, 0x5a, 0x02, state.toByte(), 0, 0, slot.toByte(), 0, slots.toByte()))
        // Applied after the reply is built, and also when reply overrides the status, so a pending
        // move still completes on this read.
        target?.let { slot = it; target = null }
        bytes.copyInto(into)
        // Returns the length of the reply, not the buffer size.
        return bytes.size
    }
}

/**
 * The Fujifilm camera behind its SDK library: it opens, names its model, answers each API call with its two
 * arguments (an API it lacks fails with the SDK's error 0x1002) and shoots a frame.
 */
@Implements(FujiSdkBridge::class)
class FujiCameraShadow {
    /**
     * Opening and closing do nothing, so the bridge runs with no real library or file descriptor
     * behind it.
     */
    @Implementation protected fun nativeOpen(libraryDir: String?, fd: Int, rawDescriptors: ByteArray?) {}

    @Implementation protected fun nativeClose() {}

    /**
     * The model name the session test expects in the open reply.
     */
    @Implementation protected fun nativeModel() = "X-T5"

    /**
     * Echoes the two arguments, so a focus call with a = 2 and b = 3 answers [2, 3]. liveView
     * throws with error 4098, which is 0x1002 in hex and comes back to Dart as code fuji_sdk_1002.
     */
    @Implementation
    protected fun nativeCall(api: String, a: Long, b: Long): LongArray =
        if (api == "liveView") throw IllegalStateException("$api failed: error 4098") else longArrayOf(a, b)

    /**
     * Writes the original file only when liveOnly is false. The returned bytes start with the live
     * flag, which the session test reads as live = false for a full shot, followed by the two
     * bytes it expects as jpeg.
     */
    @Implementation
    protected fun nativeImage(path: String, liveOnly: Boolean, held: Boolean, feedbackHeld: Boolean): ByteArray {
        if (!liveOnly) File(path).writeBytes(byteArrayOf(1, 2, 3))
        return byteArrayOf(if (liveOnly) 1 else 0, 0xFF.toByte(), 0xD8.toByte())
    }
}

/**
 * Each test reaches MainActivity only through its channels, as Dart would. The connection and
 * manager shadows route USB calls to the fakes attached to UsbBench, and the Fuji session test
 * adds its own shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeUsbConnectionShadow::class, FakeUsbManagerShadow::class])
class UsbDevicesTest {
    /**
     * Rebuilt in start for every test, so each test gets freshly registered channel handlers.
     */
    private lateinit var activity: MainActivity

    /** The channels MainActivity.configureFlutterEngine registered on the activity's own engine. */
    private val dart get() = activity.flutterEngine!!.dartExecutor

    @Before
    fun start() {
        // Clears fakes and permission requests left by an earlier test before the activity is
        // created.
        UsbBench.reset()
        // HandleRegistry is process-wide state. Clearing it under its own monitor keeps a handle
        // held at the end of one test from still being held in the next.
        synchronized(HandleRegistry) { HandleRegistry.handles.clear() }
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    }

    @After
    fun stop() = UsbBench.reset()

    private fun call(channel: String, method: String, args: Any? = null) = dart.call(channel, method, args)

    /**
     * Fails with the reply's code and message when it is an error, and requires the reply to be
     * done by the time call returns. Returns the success value.
     */
    private fun ok(channel: String, method: String, args: Any? = null): Any? {
        val reply = call(channel, method, args)
        assertNull("${reply.code} ${reply.message}", reply.code)
        assertTrue(reply.done)
        return reply.value
    }

    /**
     * The vendor and product pair the USB channels use to pick a device; for example, 0x04CB and
     * 0x02E3 for the default PtpCamera.
     */
    private fun ids(fake: FakeDevice) = mapOf("vendorId" to fake.device.vendorId, "productId" to fake.device.productId)

    /** Plays Dart asking on [channel] for leave to use [fake], and the user answering [granted]; answers the reply. */
    private fun askPermission(channel: String, fake: FakeDevice, granted: Boolean): Any? {
        // invokeMethod is used instead of call because the reply comes only after UsbBench.answer
        // plays the user's choice. waitFor then waits for the result.
        val asked = Reply()
        dart.invokeMethod(channel, "requestPermission", ids(fake), asked)
        UsbBench.answer(granted)
        waitFor { asked.done }
        return asked.value
    }

    @Test
    fun usbCameraAsksOpensTalksPtpAndReportsDetach() {
        // Attached without permission so that hasPermission can be checked as false before asking.
        val camera = UsbBench.attach(PtpCamera(), granted = false)
        val listed = ok("planit/usb_camera", "listDevices") as List<*>
        assertEquals("/dev/bus/usb/001/002", (listed.single() as Map<*, *>)["name"])
        assertEquals(false, ok("planit/usb_camera", "hasPermission", ids(camera)))
        assertEquals(true, askPermission("planit/usb_camera", camera, granted = true))

        val opened = ok("planit/usb_camera", "open", ids(camera)) as Map<*, *>
        // The three endpoint numbers match the low bits of addresses 0x81, 0x02 and 0x83, and 512
        // is their bulk packet size.
        assertEquals(mapOf("inEndpoint" to 1, "outEndpoint" to 2, "intEndpoint" to 3, "maxPacketSize" to 512), opened)
        // OpenSession (0x1002), transaction 7.
        val openSession = byteArrayOf(16, 0, 0, 0, 1, 0, 2, 0x10, 7, 0, 0, 0, 1, 0, 0, 0)
        assertEquals(16, ok("planit/usb_camera", "bulkOut", mapOf("data" to openSession)))
        assertArrayEquals(byteArrayOf(12, 0, 0, 0, 3, 0, 1, 0x20, 7, 0, 0, 0), ok("planit/usb_camera", "bulkIn", mapOf("length" to 512)) as ByteArray)

        // An ObjectAdded event (0x4002) on the interrupt endpoint reaches Dart as it came.
        val event = byteArrayOf(16, 0, 0, 0, 4, 0, 2, 0x40, 0, 0, 0, 0, 1, 0, 0, 0)
        // Queued on the interrupt endpoint. The test then waits until it arrives as onEvent.
        camera.interruptIn += event
        waitFor { dart.sent("planit/usb_camera").any { it.method == "onEvent" } }
        assertArrayEquals(event, dart.sent("planit/usb_camera").first { it.method == "onEvent" }.arguments as ByteArray)

        // After the detach, Dart hears detached and the session is gone, so bulkIn fails with
        // not_open.
        UsbBench.detach(camera)
        waitFor { dart.sent("planit/usb_camera").any { it.method == "detached" } }
        assertEquals("not_open", call("planit/usb_camera", "bulkIn").code)
    }

    @Test
    fun usbCameraRemembersOnlyCommandContainersTransactionIds() {
        val camera = UsbBench.attach(PtpCamera())
        val session = activity.usbCameraBridge!!
        // resetDevice needs an open session.
        assertEquals("not_open", call("planit/usb_camera", "resetDevice").code)
        ok("planit/usb_camera", "open", ids(camera))
        assertEquals(true, ok("planit/usb_camera", "resetDevice"))
        ok("planit/usb_camera", "bulkOut", mapOf("data" to byteArrayOf(12, 0, 0, 0, 1, 0, 1, 0x10, 0x05, 0x02, 0, 0)))
        // Bytes 8–9 are 0x05,0x02, which is little-endian 0x205.
        assertEquals(0x205, session.lastTransactionId)
        // A data container (type 2) carries no new transaction.
        ok("planit/usb_camera", "bulkOut", mapOf("data" to byteArrayOf(12, 0, 0, 0, 2, 0, 1, 0x10, 0x09, 0, 0, 0)))
        assertEquals(0x205, session.lastTransactionId)
        ok("planit/usb_camera", "close")
        // Close puts the remembered id back to -1.
        assertEquals(-1, session.lastTransactionId)
        assertEquals("not_open", call("planit/usb_camera", "bulkOut", mapOf("data" to byteArrayOf(1))).code)
    }

    @Test
    fun fujiBridgeRunsWithoutItsNativeLibrary() {
        val camera = UsbBench.attach(PtpCamera())
        // Without FujiCameraShadow the bridge reports it is unavailable, and open fails with
        // fuji_sdk_missing.
        assertEquals(false, ok("planit/fuji_sdk", "available"))
        assertEquals("fuji_sdk_missing", call("planit/fuji_sdk", "open", mapOf("productId" to camera.device.productId)).code)
        // The failed open gave the camera back, so the PTP side may claim it.
        val ptp = HandleRegistry.claimHandle("ptp")
        assertTrue(ptp != null)
        // Released again so the claim does not carry into the rest of the test.
        HandleRegistry.releaseHandle(ptp)
        // No session was ever opened, so session 1 is refused as changed.
        assertEquals("Fuji session changed", call("planit/fuji_sdk", "call", mapOf("session" to 1, "api" to "x")).message)
    }

    @Test
    fun serialListsProbesAsksAndReportsDeviceChanges() {
        val ftdi = UsbBench.attach(SerialAdapter.bridgeChip(0x0403), granted = false)
        val listed = (ok("planit/usb_serial", "listDevices") as List<*>).single() as Map<*, *>
        assertEquals("ftdi", listed["serialKind"])
        // Without permission, probeLink fails with no_permission.
        assertEquals("no_permission", call("planit/usb_serial", "probeLink", ids(ftdi)).code)
        assertEquals(false, askPermission("planit/usb_serial", ftdi, granted = false))

        // Attaching the same fake again with granted = true gives the permission that the denied
        // dialog withheld.
        UsbBench.attach(ftdi, granted = true)
        val link = ok("planit/usb_serial", "probeLink", ids(ftdi)) as Map<*, *>
        // bcdUsb 0x200 matches bytes 2–3 (0x00,0x02) of SerialAdapter's device descriptor.
        // maxBulkPacket 512 matches the endpoint descriptor's size bytes 0x00,0x02.
        assertEquals(mapOf("bcdUsb" to 0x200, "speed" to "high", "maxBulkPacket" to 512, "companions" to 0, "endpoints" to 1), link)

        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, ftdi.device),
        )
        // Exactly one onDeviceChange message is expected on the serial channel after the
        // broadcast.
        waitFor { dart.sent("planit/usb_serial").isNotEmpty() }
        val change = dart.sent("planit/usb_serial").single()
        assertEquals("onDeviceChange", change.method)
        assertEquals("attached", (change.arguments as Map<*, *>)["action"])
        // deviceEvents also keeps the attach, tagged with the same serial kind.
        val events = ok("planit/usb_serial", "deviceEvents") as List<*>
        assertEquals("ftdi", (events.single() as Map<*, *>)["serialKind"])
    }

    @Test
    fun serialOpensFtdiWritesAndHearsTheEcho() {
        val ftdi = UsbBench.attach(SerialAdapter.bridgeChip(0x0403))
        // open answers with the detected serial kind.
        assertEquals("ftdi", ok("planit/usb_serial", "open", ids(ftdi) + ("baud" to 9600)))
        // Reset, 9600 baud as divisor 0x4138, 8N1, DTR and RTS on.
        assertEquals(
            listOf(listOf(0, 0, 0), listOf(3, 0x4138, 0), listOf(4, 8, 0), listOf(1, 0x0303, 0)),
            ftdi.controls.map { listOf(it.request, it.value, it.index) },
        )
        assertEquals(3, ok("planit/usb_serial", "write", mapOf("data" to byteArrayOf(':'.code.toByte(), 'G'.code.toByte(), '#'.code.toByte()))))
        // The loopback has already queued the three bytes on bulkIn; the test waits for them to
        // reach Dart as onData.
        waitFor { dart.sent("planit/usb_serial").any { it.method == "onData" } }
        assertArrayEquals(":G#".toByteArray(), dart.sent("planit/usb_serial").first { it.method == "onData" }.arguments as ByteArray)
        ok("planit/usb_serial", "close")
        // After close, writes fail with not_open.
        assertEquals("not_open", call("planit/usb_serial", "write", mapOf("data" to byteArrayOf(1))).code)
    }

    @Test
    fun serialInitSequencesFollowEachChip() {
        val controller = activity.usbSerialBridge!!
        // Opens a connection through the shadowed UsbManager and calls configurePort directly,
        // without going through the channel. It returns each recorded control as type, request,
        // value and index followed by the data bytes. Every call uses a new fake, so the list
        // holds only that chip's sequence.
        fun configure(fake: FakeDevice, kind: String, baud: Int): List<List<Int>> {
            UsbBench.attach(fake)
            val connection = activity.getSystemService(UsbManager::class.java).openDevice(fake.device)
            controller.configurePort(connection, fake.device, kind, baud)
            return fake.controls.map { listOf(it.type, it.request, it.value, it.index) + it.data }
        }
        // CP210x: enable, 115200 as four little-endian bytes, 8N1, DTR and RTS.
        assertEquals(
            listOf(listOf(0x41, 0, 1, 0), listOf(0x41, 0x1E, 0, 0, 0x00, 0xC2, 0x01, 0x00), listOf(0x41, 3, 0x0800, 0), listOf(0x41, 7, 0x0303, 0)),
            configure(SerialAdapter.bridgeChip(0x10C4), "cp210x", 115200),
        )
        // CH34x at 9600: prescaler factor 2 and divisor 0xB20C go in two register writes.
        assertEquals(
            listOf(listOf(0x40, 0xA1, 0, 0), listOf(0x40, 0x9A, 0x1312, 0xB202), listOf(0x40, 0x9A, 0x0F2C, 0x0C), listOf(0x40, 0x9A, 0x2518, 0xC3), listOf(0x40, 0xA4, 0x9F, 0)),
            configure(SerialAdapter.bridgeChip(0x1A86), "ch34x", 9600),
        )
        // CDC-ACM: line coding 9600 8N1 then DTR and RTS, both to the communication interface (1).
        val acm = SerialAdapter(
            0x2341,
            usbInterface(1, UsbConstants.USB_CLASS_COMM, 2, endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8)),
            usbInterface(2, UsbConstants.USB_CLASS_CDC_DATA, 0, endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK), endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK)),
            name = "/dev/bus/usb/001/009",
        )
        // 9600 is 0x2580, so the line coding starts 80 25 00 00, followed by stop bits 0, parity 0
        // and 8 data bits.
        assertEquals(
            listOf(listOf(0x21, 0x20, 0, 1, 0x80, 0x25, 0, 0, 0, 0, 8), listOf(0x21, 0x22, 3, 1)),
            configure(acm, "cdc", 9600),
        )
        assertEquals(2, controller.interfaces.size)
        // The AssertionError thrown inside the try is not an IllegalStateException, so it escapes
        // the catch and fails the test if baud 1 were accepted.
        try {
            configure(SerialAdapter.bridgeChip(0x1A86), "ch34x", 1)
            throw AssertionError("baud 1 accepted")
        } catch (e: IllegalStateException) {
            assertEquals("CH34x cannot do 1 baud", e.message)
        }
    }

    @Test
    fun usbCameraTimesTransfersWhenAsked() {
        val camera = UsbBench.attach(PtpCamera())
        ok("planit/usb_camera", "open", ids(camera))
        // A command with transaction 7, which PtpCamera answers with the same id.
        val command = byteArrayOf(12, 0, 0, 0, 1, 0, 2, 0x10, 7, 0, 0, 0)
        val out = ok("planit/usb_camera", "bulkOut", mapOf("data" to command, "timing" to true)) as Map<*, *>
        assertEquals(12, out["written"])
        assertEquals(12, (out["timing"] as Map<*, *>)["bytes"])
        val read = ok("planit/usb_camera", "bulkIn", mapOf("length" to 512, "timing" to true)) as Map<*, *>
        assertArrayEquals(byteArrayOf(12, 0, 0, 0, 3, 0, 1, 0x20, 7, 0, 0, 0), read["data"] as ByteArray)
        assertEquals(12, (read["timing"] as Map<*, *>)["bytesRead"])
        // A read that times out still answers, with no data and nothing read.
        val empty = ok("planit/usb_camera", "bulkIn", mapOf("timing" to true, "timeoutMs" to 10)) as Map<*, *>
        assertNull(empty["data"])
        assertEquals(0, (empty["timing"] as Map<*, *>)["bytesRead"])
    }

    @Test
    @Config(shadows = [FujiCameraShadow::class])
    fun fujiSessionCallsTheCameraUntilCancelledUnpluggedOrClosed() {
        val camera = UsbBench.attach(PtpCamera())
        // Points the native library directory at a writable app folder. The shadow's nativeOpen
        // ignores the path it is given.
        activity.applicationInfo.nativeLibraryDir = activity.filesDir.path
        val fuji = "planit/fuji_sdk"
        val product = mapOf("productId" to camera.device.productId)
        // The first session is numbered 1 and starts at press 0.
        assertEquals(mapOf("session" to 1L, "press" to 0L, "model" to "X-T5"), ok(fuji, "open", product))
        // While the SDK holds the camera, the PTP side may not open it.
        assertEquals("camera_busy", call("planit/usb_camera", "open", ids(camera)).code)
        assertEquals(listOf(2L, 3L), ok(fuji, "call", mapOf("session" to 1, "api" to "focus", "a" to 2, "b" to 3, "press" to 0)))
        assertEquals("fuji_sdk_1002", call(fuji, "call", mapOf("session" to 1, "api" to "liveView")).code)
        // A full shot: the shadow writes 1,2,3 to the original path and returns flag byte 0
        // followed by two JPEG bytes.
        val shot = ok(fuji, "image", mapOf("session" to 1)) as Map<*, *>
        assertEquals(false, shot["live"])
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), shot["jpeg"] as ByteArray)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(shot["originalPath"] as String).readBytes())
        // A cancel for the open session moves the press on; one for another session only reads it.
        assertEquals(1L, ok(fuji, "cancelPress", mapOf("session" to 1)))
        assertEquals(1L, ok(fuji, "cancelPress", mapOf("session" to 9)))
        // This call still carries press 0, older than the press the cancel moved to, so it fails
        // as cancelled. With press 1 but deadline 1, the next call fails as expired instead.
        assertEquals("fuji_sdk_cancelled", call(fuji, "call", mapOf("session" to 1, "api" to "shoot", "press" to 0)).code)
        assertEquals("fuji_sdk_expired", call(fuji, "call", mapOf("session" to 1, "api" to "shoot", "press" to 1, "deadline" to 1)).code)
        // Unplugging the camera ends the session and tells Dart on the USB camera channel.
        UsbBench.detach(camera)
        waitFor { dart.sent("planit/usb_camera").any { it.method == "detached" } }
        assertEquals("Fuji session changed", call(fuji, "image", mapOf("session" to 1)).message)
        UsbBench.attach(camera)
        // Session numbers keep counting after the detach, so the reopen gets 2.
        assertEquals(2L, (ok(fuji, "open", product) as Map<*, *>)["session"])
        // A successful close answers null.
        assertNull(ok(fuji, "close", mapOf("session" to 2)))
        // The closed session gave the camera back to the PTP side.
        ok("planit/usb_camera", "open", ids(camera))
    }

    @Test
    fun serialRefusesNonSerialDevicesAndASecondPermissionDialog() {
        val ftdi = UsbBench.attach(SerialAdapter.bridgeChip(0x0403), granted = false)
        val camera = UsbBench.attach(PtpCamera())
        assertEquals(false, ok("planit/usb_serial", "hasPermission", ids(ftdi)))
        // The camera was attached with the default grant, so it has permission even though open
        // refuses it as not a serial port.
        assertEquals(true, ok("planit/usb_serial", "hasPermission", ids(camera)))
        assertEquals("device 0x04CB:0x02E3 is not a serial port", call("planit/usb_serial", "open", ids(camera)).message)
        val first = Reply()
        // This request stays unanswered. Its dialog is still pending when the second request
        // arrives, and that second request answers false at once.
        dart.invokeMethod("planit/usb_serial", "requestPermission", ids(ftdi), first)
        assertEquals(false, ok("planit/usb_serial", "requestPermission", ids(ftdi)))
        // Only the first request reached UsbBench.
        assertEquals(1, UsbBench.requests.size)
    }

    @Test
    fun focuserOpensMovesAndKeepsItsSettings() {
        val eaf = UsbBench.attach(Focuser()) as Focuser
        assertEquals(true, ok("planit/eaf_usb", "isSupported"))
        assertEquals("/dev/bus/usb/001/004", ((ok("planit/eaf_usb", "listDevices") as List<*>).single() as Map<*, *>)["deviceName"])
        // Position 10000 and maxStep 60000 come from the focuser's initial report.
        val opened = ok("planit/eaf_usb", "open") as Map<*, *>
        assertEquals(10000, opened["position"])
        assertEquals(60000, opened["maxStep"])
        assertEquals(true, opened["beep"])
        // The move write replaced the fake's report, whose bytes 7–8 now read 12345.
        val moved = ok("planit/eaf_usb", "moveTo", mapOf("position" to 12345, "speed" to 5)) as Map<*, *>
        assertEquals(12345, moved["position"])
        // The move report: hold, speed 5, target, beep flag and the maximum, after the 7E 5A 03 header.
        assertEquals(
            listOf(0x7e, 0x5a, 0x03, 1, 5, 0, 0, 0x30, 0x39, 0, 0, 0, 1, 0xea, 0x60),
            eaf.controls.last { it.request == 0x09 && it.data[0] == 0x7e }.data.take(15),
        )
        // The settings write also replaces the whole report; the position assert below shows that
        // the report still carries 12345.
        val set = ok("planit/eaf_usb", "writeSettings", mapOf("beep" to false, "reverse" to true, "stop" to true)) as Map<*, *>
        assertEquals(false, set["beep"])
        assertEquals(true, set["reverse"])
        assertEquals(12345, eaf.position)
        // Set by hand because every write clears this byte.
        eaf.report[3] = 1
        assertEquals(true, (ok("planit/eaf_usb", "status") as Map<*, *>)["moving"])
        assertEquals("", call("planit/eaf_usb", "moveTo", mapOf("position" to 70000)).code)
        // setLed is answered with the unsupported code.
        assertEquals("unsupported", call("planit/eaf_usb", "setLed").code)
        ok("planit/eaf_usb", "close")
        assertEquals("EAF is not open", call("planit/eaf_usb", "status").message)
    }

    @Test
    fun focuserPermissionIsAskedOnceAndItsAnswerOpensWithShortReports() {
        // With packet = 16, reads of 63 bytes stall.
        UsbBench.attach(Focuser(packet = 16), granted = false)
        val first = Reply()
        // This open waits on the permission dialog, so a second open in the meantime answers busy.
        dart.invokeMethod("planit/eaf_usb", "open", null, first)
        assertEquals("busy", call("planit/eaf_usb", "open").code)
        UsbBench.answer(granted = true)
        waitFor { first.done }
        // 64-byte reads stall; with 16-byte reports the position is read in its 16-bit form.
        assertEquals(10000, (first.value as Map<*, *>)["position"])
    }

    @Test
    fun filterWheelScansOpensAndMoves() {
        val wheel = UsbBench.attach(FilterWheel()) as FilterWheel
        val scanned = (ok("planit/filter_wheel_usb", "scan") as List<*>).single() as Map<*, *>
        // The id is built from the vendor and product in lowercase hex.
        assertEquals("efw-usb:03c3:1f01", scanned["id"])
        // A stale "#2" id still finds the only wheel, and open answers the wheel's own status.
        val opened = ok("planit/filter_wheel_usb", "open", mapOf("id" to "efw-usb:03c3:1f01#2"))
        assertEquals(mapOf("slot" to 1, "slotCount" to 5, "label" to "EFW", "isMoving" to false), opened)
        // The move is answered once the wheel, read as moving, has reached the slot.
        assertEquals(mapOf("slot" to 3, "slotCount" to 5, "label" to "EFW", "isMoving" to false), ok("planit/filter_wheel_usb", "moveTo", mapOf("slot" to 3)))
        // Slots outside 1..slotCount are refused; the check below finds only one move report among
        // the recorded controls.
        assertEquals("Filter slot 9 is outside 1..5", call("planit/filter_wheel_usb", "moveTo", mapOf("slot" to 9)).message)
        // One move went out, from byte 1 of the buffer: the header, not the report id, leads.
        assertEquals(listOf(0x7e, 0x5a, 2, 2, 3), wheel.controls.single { it.data.take(4) == listOf(0x7e, 0x5a, 2, 2) }.data.take(5))
        // A missing slot argument fails with invalid_slot.
        assertEquals("invalid_slot", call("planit/filter_wheel_usb", "moveTo", emptyMap<String, Any>()).code)
        ok("planit/filter_wheel_usb", "close")
        assertEquals("EFW is not open", call("planit/filter_wheel_usb", "moveTo", mapOf("slot" to 2)).message)
    }

    @Test
    fun filterWheelOpensOnLeaveWithShortReportsAndRefusesShortOrBadReplies() {
        // Seven slots, a two-byte prefix before the header, and 16-byte reports.
        val wheel = UsbBench.attach(FilterWheel(slots = 7, prefix = byteArrayOf(0, 0), packet = 16), granted = false) as FilterWheel
        wheel.slot = 6
        val opened = Reply()
        dart.invokeMethod("planit/filter_wheel_usb", "open", null, opened)
        UsbBench.answer(granted = true)
        waitFor { opened.done }
        // 64-byte reads stall, so the wheel is read with 16-byte reports, its header found past two leading bytes.
        assertEquals(mapOf("slot" to 6, "slotCount" to 7, "label" to "EFW", "isMoving" to false), opened.value)
        // A one-byte reply is too short to be a status report and is refused as malformed.
        wheel.reply = byteArrayOf(0x7e)
        val short = call("planit/filter_wheel_usb", "moveTo", mapOf("slot" to 2))
        assertTrue(short.message, short.code == "efw_usb" && short.message!!.startsWith("Malformed EFW status report (len=2"))
        // Byte 3 is 6 here, neither 0 nor the moving value 4, and the move fails with wheel_error.
        wheel.reply = byteArrayOf(0x7e, 0x5a, 2, 6, 0, 0, 1, 0, 5)
        assertEquals("wheel_error", call("planit/filter_wheel_usb", "moveTo", mapOf("slot" to 2)).code)
    }

    @Test
    fun hdmiMonitorListsAndOpensTheExternalCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Only camera 5 gets these characteristics, with an external lens facing. Camera 0 keeps
        // the defaults.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL)
        // Each size is offered in two formats.
        val sizes = listOf(640 to 480, 1280 to 720, 1920 to 1080)
        val configs = sizes.flatMap { (w, h) -> listOf(StreamConfiguration(0x22, w, h, false), StreamConfiguration(ImageFormat.YUV_420_888, w, h, false)) }
        val none = emptyArray<StreamConfigurationDuration>()
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMap(configs.toTypedArray(), none, none, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false),
        )
        val cameras = activity.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(cameras).addCamera("5", characteristics)
        val controller = activity.arCaptureBridge!!
        // Starts listening on the frames stream before the input is opened.
        dart.listen("planit/hdmi_monitor/frames", null)
        // Only camera 5 counts as external.
        assertEquals(listOf("5"), ok("planit/hdmi_monitor", "listExternalCameraIds"))
        assertEquals(false, ok("planit/hdmi_monitor", "hasUvcDevice"))
        // The token is sent with every frame of this input.
        val opened = ok("planit/hdmi_monitor", "openInput", mapOf("inputId" to "5", "token" to 4)) as Map<*, *>
        assertEquals(1280, opened["width"])
        assertEquals(720, opened["height"])
        // The input shows a frame: it reaches Dart with its token and size.
        val input = controller.session!!.imageReader.surface
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Posting a locked canvas to the reader's surface produces one image.
        input.unlockCanvasAndPost(input.lockCanvas(null))
        // Idling the camera thread's looper inside the wait lets its queued image callbacks run.
        waitFor {
            shadowOf(controller.cameraThread.looper).idle()
            dart.sent("planit/hdmi_monitor/frames").isNotEmpty()
        }
        val frame = dart.sent("planit/hdmi_monitor/frames").single().arguments as Map<*, *>
        assertEquals(listOf(4, 1280, 720), listOf(frame["token"], frame["width"], frame["height"]))
        // Camera 0 is not external, so opening it fails with hdmi_input.
        assertEquals("hdmi_input", call("planit/hdmi_monitor", "openInput", mapOf("inputId" to "0", "token" to 5)).code)
        ok("planit/hdmi_monitor", "stopSession")
    }

    @Test
    fun hdmiUvcInputWithoutItsNativeLibraryEndsLost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val grabber = UsbBench.attach(UvcGrabber())
        dart.listen("planit/hdmi_monitor/frames", null)
        assertEquals(true, ok("planit/hdmi_monitor", "hasUvcDevice"))
        // The id is "uvc:" followed by the device name.
        assertEquals(listOf(mapOf("id" to "uvc:/dev/bus/usb/001/007", "name" to "USB Video")), ok("planit/hdmi_monitor", "listUvcDevices"))
        val reply = call("planit/hdmi_monitor", "openInput", mapOf("inputId" to "uvc:${grabber.device.deviceName}", "token" to 9))
        // The device's descriptors reach the native stream, which this build lacks.
        assertEquals("hdmi_input", reply.code)
        assertTrue(reply.message, reply.message!!.contains("streamNative"))
        // The stream then ends with a lost message that carries the same token.
        waitFor { dart.sent("planit/hdmi_monitor/frames").isNotEmpty() }
        assertEquals(mapOf("token" to 9, "lost" to true), dart.sent("planit/hdmi_monitor/frames").single().arguments)
    }

    @Test
    fun previewTextureCreatesFeedsAndDisposes() {
        // create answers with the texture id as a Long.
        val id = ok("planit/camera_preview_texture", "create") as Long
        val jpeg = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).let {
            val out = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }
        // A zero width is refused with false rather than an error.
        assertEquals(false, ok("planit/camera_preview_texture", "frame", mapOf("id" to id, "jpeg" to jpeg, "width" to 0, "height" to 4)))
        assertEquals(true, ok("planit/camera_preview_texture", "frame", mapOf("id" to id, "jpeg" to jpeg, "width" to 4, "height" to 4)))
        ok("planit/camera_preview_texture", "dispose", mapOf("id" to id))
        // After dispose the id no longer accepts frames.
        assertEquals(false, ok("planit/camera_preview_texture", "frame", mapOf("id" to id, "jpeg" to jpeg, "width" to 4, "height" to 4)))
    }

    @Test
    fun autoRotationRestoresTheOrientationSavedByTheFirstEnable() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        ok("planitearth/camera_preview_rotation", "setAutoRotation", true)
        // The second enable must not save the orientation again, or it would store FULL_SENSOR and
        // the disable would restore that.
        ok("planitearth/camera_preview_rotation", "setAutoRotation", true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        ok("planitearth/camera_preview_rotation", "setAutoRotation", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // A second disable leaves the restored orientation in place.
        ok("planitearth/camera_preview_rotation", "setAutoRotation", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }
}
