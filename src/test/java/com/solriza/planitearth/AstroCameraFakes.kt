// Stand-in astro cameras on the USB bench (ToupTek, QHY, Player One) and device ids as Android gives them.
package com.solriza.planitearth

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** UsbDevice ids on the bench as on Android: bus number * 1000 + device number, from the device name. */
@Implements(UsbDevice::class)
class FakeUsbDeviceShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun getDeviceId(name: String): Int = name.split('/').takeLast(2).let { (bus, number) -> bus.toInt() * 1000 + number.toInt() }
    }
}

/** Frames a stand-in camera streams: [frame] over and over while the camera runs. */
abstract class StreamingFake(name: String, vendor: Int, product: Int, label: String) : FakeDevice(
    usbDevice(name, vendor, product, label, usbInterface(0, 255, 0, endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512))),
) {
    @Volatile var frame = ByteArray(0)
    @Volatile var streaming = false
    private var feeder: Thread? = null

    /** The bytes of one frame as the camera puts them on the bulk endpoint, transfer by transfer. */
    open fun transfers(frame: ByteArray): List<ByteArray> = listOf(frame)

    fun run(on: Boolean) {
        streaming = on
        if (on && feeder?.isAlive != true) {
            feeder = thread(isDaemon = true, name = "stand-in camera") {
                while (streaming) {
                    // At most one frame a millisecond, never more than 4 transfers ahead of the reader.
                    if (bulkIn.size < 4) transfers(frame.copyOf()).forEach { bulkIn.put(it) }
                    Thread.sleep(1)
                }
            }
        }
    }
}

/**
 * A ToupTek camera on the register protocol (1) with a test-sized sensor: it acknowledges every
 * register write (request 0x0b), reads its temperature at 0x6000, and streams while request 1 value 3
 * on index 0x0F has started it (value 0 stops it). Each frame is one short transfer.
 */
class ToupTekFake(product: Int = 0x7001, name: String = "/dev/bus/usb/002/011", vendor: Int = 0x0547) :
    StreamingFake(name, vendor, product, "ToupTek stand-in") {
    @Volatile var temperatureTenths = 250

    /** When set, the next frame comes in two transfers of half its size. */
    @Volatile var splitNext = false

    override fun transfers(frame: ByteArray) =
        if (!splitNext) listOf(frame) else listOf(frame.copyOf(frame.size / 2), frame.copyOfRange(frame.size / 2, frame.size)).also { splitNext = false }

    override fun answer(request: Control, into: ByteArray): Int = when (request.request) {
        0x0b -> { into[0] = 8; 1 }
        0x0a -> {
            into[0] = (temperatureTenths shr 8).toByte(); into[1] = temperatureTenths.toByte(); 2
        }
        else -> 0
    }

    override fun sent(request: Control) {
        if (request.request == 1 && request.index == 0x0F) run(request.value == 3)
    }

    /** The register writes seen so far at [register], in order. */
    fun writes(register: Int) = controls.filter { it.request == 0x0b && it.index == register }.map { it.value }

    companion object {
        /** Its catalogue profile: one register write (the exposure's low byte), then the stream start. */
        fun profile(product: Int, width: Int, height: Int, serColorId: Int = 0): JSONObject {
            val table = "[1,192,11,16384,4100,1,0,-1, 0,64,1,3,15,0,0,-1]"
            return JSONObject(
                """{"schema":4,"driverKind":"touptek_register_v1","vendor":1351,"product":$product,"model":"ToupTek stand-in",
                "sensor":{"width":$width,"height":$height,"pixelUm":2.9,"serColorId":$serColorId},
                "protocol":{"setupData":"","setupWideData":"","minVmax":1000,"maxGain":5000,"setup":$table,"setupWide":$table}}""",
            )
        }
    }
}

/**
 * A QHY camera (firmware loaded, no startup block): it reports mono in byte 6 of its 0xC2 status,
 * takes 0xD1 commands and streams once an exposure command (0xA3) came. Each frame is its pixels
 * and 4 trailer bytes in one transfer, then the 12-byte end marker in another.
 */
class QhyFake(product: Int = 0x7002, name: String = "/dev/bus/usb/002/012", vendor: Int = 0x1618) :
    StreamingFake(name, vendor, product, "QHY stand-in") {
    /** The 0xC2 status: bytes 0..2 date the firmware, byte 6 says mono (0) or colour (1). */
    @Volatile var status = ByteArray(10)

    override fun answer(request: Control, into: ByteArray): Int =
        if (request.request == 0xC2) { status.copyInto(into); 10 } else 0

    override fun sent(request: Control) {
        if (request.request == 0xD1 && request.data.firstOrNull() == 0xA3) run(true)
    }

    override fun transfers(frame: ByteArray) = listOf(frame + ByteArray(4), QhyCameras.endMarker)

    /** The 0xD1 commands seen so far, each as its unsigned bytes. */
    fun commands() = controls.filter { it.request == 0xD1 }.map { it.data }

    companion object {
        /** Its catalogue profile; a [startup] block makes it a camera set up through a startup mode. */
        fun profile(product: Int, width: Int, height: Int, startup: String? = null) = JSONObject(
            """{"schema":4,"driverKind":"qhy_command_v1","vendor":5656,"product":$product,"model":"QHY stand-in",
            "sensor":{"width":$width,"height":$height,"pixelUm":2.9,"serColorId":0},
            "protocol":{"firmware":"qhy/QHY5III678.img","bootProduct":${product + 1},"maxOffset":255
            ${if (startup != null) ""","startup":$startup""" else ""}}}""",
        )
    }
}

/**
 * A Player One camera: it takes its recorded setup, streams once the frame length (request 0xB1)
 * is set, and reads -10.0 °C (request 0xA8). Each frame is a 12-byte header, the pixels and a
 * 4-byte trailer.
 */
class PlayerOneFake(product: Int = 0x7004, name: String = "/dev/bus/usb/002/014", vendor: Int = 0xA0A0) :
    StreamingFake(name, vendor, product, "Player One stand-in") {
    override fun answer(request: Control, into: ByteArray): Int =
        if (request.request == 0xA8) { into[0] = 0x9C.toByte(); into[1] = 0xFF.toByte(); 2 } else 0

    override fun sent(request: Control) {
        if (request.request == 0xB1) run(true)
    }

    override fun transfers(frame: ByteArray) = listOf(ByteArray(12) { 0x55 } + frame + ByteArray(4))

    companion object {
        /** A catalogue record whose setup writes the frame count's and frame length's high bytes (requests 0xB0, 0xB1). */
        fun record(product: Int, width: Int, height: Int): JSONObject {
            val steps = byteArrayOf(0, 0x40, 0xB0.toByte(), 0, 0, 0, 0, 0, 0, -1, -1, 10, 1, 1, 1, 0) +
                byteArrayOf(0, 0x40, 0xB1.toByte(), 0, 0, 0, 0, 0, 0, -1, -1, 11, 1, 1, 1, 0)
            val packed = android.util.Base64.encodeToString(steps, android.util.Base64.NO_WRAP)
            return JSONObject(
                """{"vendor":41120,"product":$product,"model":"Player One stand-in","sensor":{"width":$width,"height":$height},
                "spec":{"line_us":10.0},"tables":[{"bin":1,"bits":8,"steps":2,"packed":"$packed","payloads":""}]}""",
            )
        }
    }
}
