package com.solriza.planitearth

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import capture.CaptureResult
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object ZwoCameraCapture {
    @JvmStatic
    fun startCapture(
        context: Context, width: Int, height: Int, exposureUs: Long, gain: Int, offset: Int, bitsPerPixel: Int,
        log: MutableList<String>, bandwidth: Int, deviceId: Int?, cancelled: () -> Boolean, startX: Int, startY: Int,
    ): CaptureResult<UsbDeviceSession2> =
        // The SDK-free driver for these cameras is not part of this code: it needs each product's
        // capture settings (DeviceRegistry, DeviceOptions) and the ASI174 line timing.
        CaptureResult(null, "unsupported", width, height)
}

/**
 * Starts a camera that a downloaded profile drives: its program validates the mode and gives the
 * wire geometry, then initialize, configure, apply and start run on the device, and the bulk IN
 * endpoint the profile names streams the frames. Any failing step closes the device again.
 */
internal fun AsiSdk.startProgram(
    context: Context, device: UsbDevice, program: CameraProfile, width: Int, height: Int, bitsPerPixel: Int,
    bin: Int, hdrBin: Boolean, swBin: Boolean, exposureUs: Long, gain: Int, offset: Int, bandwidth: Int,
    dropFrames: Int, left: Int, top: Int, log: ArrayList<String>, cancelled: () -> Boolean,
): Outcome {
    if (cancelled()) return Outcome(null, "cancelled")
    val caps = program.capabilities
    // 16-bit frames only at the bins raw16Bins lists.
    if (bin !in program.ints("bins") || bitsPerPixel !in program.ints("depths") ||
        bitsPerPixel == 16 && bin !in program.ints("raw16Bins")
    ) {
        log.add("${program.model} has no $bitsPerPixel-bit mode at bin $bin")
        return Outcome(null, "unsupported mode")
    }
    if (exposureUs < caps.getLong("minExposureUs") || exposureUs > caps.getLong("maxExposureUs")) {
        log.add("requested exposure is outside the profile's range")
        return Outcome(null, "unsupported exposure")
    }
    // A size of 0 asks for the whole sensor at this bin, cut as the profile's validation does.
    val blocks = caps.getJSONObject("widthBlocksByBin").getInt(bin.toString())
    val outWidth = if (width > 0) width else blocks * (program.sensor.getInt("width") / bin / blocks)
    val outHeight = if (height > 0) height else program.sensor.getInt("height") / bin / 2 * 2
    val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    if (!manager.hasPermission(device)) {
        log.add("no USB permission for ${device.deviceName}")
        return Outcome(null, "no permission")
    }
    val connection = manager.openDevice(device) ?: return Outcome(null, "cannot open")
    // The interface that holds the profile's bulk IN endpoint.
    val found = (0 until device.interfaceCount).firstNotNullOfOrNull { index ->
        val usbInterface = device.getInterface(index)
        (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
            .firstOrNull { it.address == program.endpoint && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            ?.let { index to it }
    }
    if (found == null) {
        log.add(String.format("no bulk IN endpoint 0x%02x", program.endpoint))
        connection.close()
        return Outcome(null, "no endpoint")
    }
    val (interfaceId, endpoint) = found
    if (!connection.claimInterface(device.getInterface(interfaceId), true)) {
        connection.close()
        return Outcome(null, "cannot claim")
    }
    val close = {
        runCatching { connection.releaseInterface(device.getInterface(interfaceId)) }
        connection.close()
    }
    val usb3 = CameraProfiles.isUsb3Host(connection)
    val flag = { on: Boolean -> if (on) 1.0 else 0.0 }
    val inputs = mapOf(
        "width" to outWidth.toDouble(), "height" to outHeight.toDouble(),
        "bin" to bin.toDouble(), "bits" to bitsPerPixel.toDouble(),
        "hardwareBin" to flag(hdrBin && bin in program.ints("hardwareBins")),
        "monoBin" to flag(swBin && caps.getBoolean("monoBin")),
        "exposureUs" to exposureUs.toDouble(), "gain" to gain.toDouble(), "offset" to offset.toDouble(),
        "bandwidth" to bandwidth.toDouble(), "frameLimit" to dropFrames.toDouble(),
        "startX" to left.toDouble(), "startY" to top.toDouble(),
        "usb3" to flag(usb3 == true), "usb3Known" to flag(usb3 != null),
    )
    val runner = ProtocolRunner(program.program, ControlSender(connection, 3))
    // The mode is checked and the wire geometry computed before anything reaches the camera.
    val invalid = runner.runProcedure("validate", inputs)
    if (invalid != null) log.add("validate: $invalid")
    val binner = if (invalid != null) null else runCatching {
        val values = runner.variables
        FrameBinner(
            program.pixels, outWidth, outHeight, values.getValue("wireWidth").toInt(),
            values.getValue("wireHeight").toInt(), bitsPerPixel, values.getValue("softwareBin").toInt(),
            values["outputMonochrome"] == 1.0,
        )
    }.onFailure { log.add("wire geometry refused: ${it.message}") }.getOrNull()
    if (binner == null) {
        close()
        return Outcome(null, "unsupported mode")
    }
    val timeoutMs = runner.variables.getValue("timeoutMs").toInt()
    log.add("${program.model}, ${outWidth}x$outHeight at bin $bin, $bitsPerPixel-bit")
    for (step in listOf("initialize", "configure", "apply", "start")) {
        val error = runner.runProcedure(step, emptyMap(), cancelled) ?: continue
        log.add("$step: $error")
        runner.runProcedure("abort")
        close()
        return Outcome(null, if (cancelled()) "cancelled" else "setup failed")
    }
    val lock = ReentrantLock()
    val timed = runner.variables["timed"] == 1.0
    val pixels = program.pixels
    val discard = pixels.getInt("repairRows") * runner.variables.getValue("wireWidth").toInt() * (bitsPerPixel / 8)
    // A whole frame carries the profile's marker: paired words open and close it, or it ends in a
    // trailer. Repair rows then overwrite the first and last four bytes from that far inward.
    val validator = { buffer: ByteBuffer, length: Int ->
        val word = { index: Int -> (buffer.get(index).toInt() and 0xFF) or ((buffer.get(index + 1).toInt() and 0xFF) shl 8) }
        val valid = length == binner.frameBytes && length <= buffer.limit() && !buffer.isReadOnly &&
            if (pixels.getString("marker") == "paired_words") {
                length >= 8 && length % 2 == 0 && word(0) == 23166 && word(length - 2) == 15600 && word(2) == word(length - 4)
            } else {
                PlayerOneFrame.isValid(buffer, length)
            }
        if (valid && discard > 0) {
            repeat(4) { i ->
                buffer.put(i, buffer.get(discard + i))
                buffer.put(length - 4 + i, buffer.get(length - discard - 4 + i))
            }
        }
        valid
    }
    val stop = { lock.withLock { runner.runProcedure("stop") } }
    val restart = { !cancelled() && lock.withLock { runner.runProcedure("restart", emptyMap(), cancelled) == null } }
    // A timed exposure is started by the frame procedure before each frame is read.
    val trigger = if (timed) {
        { !cancelled() && lock.withLock { runner.runProcedure("frame", emptyMap(), cancelled) == null } }
    } else {
        null
    }
    val stream = BulkStreamer.startStream(
        connection, endpoint, binner.frameBytes, log, stop, restart, IntArray(0), null, program.packetStream,
        validator, trigger, timeoutMs.toLong(), null, caps.optBoolean("preserveFirstFrame"),
    )
    if (stream == null) {
        stop()
        close()
        return Outcome(null, if (cancelled()) "cancelled" else "no frames")
    }
    val session = CameraSession(
        connection, device, interfaceId, stream, program, runner, lock, AtomicBoolean(false), binner,
        timeoutMs, 0, timed, exposureUs,
    )
    return Outcome(session, "streaming")
}

// The SDK-free driver for product 0x620A, the ASI6200 that Asi6200Camera drives, is not part of this
// code: its exposure programming, stream start and sensor register tables are missing.
fun AsiSdk.startMiniCapture(
    context: Context, deviceId: Int, width: Int, height: Int, bin: Int, bitsPerPixel: Int, exposureUs: Long,
    gain: Int, offset: Int, hdrBin: Boolean, swBin: Boolean, bandwidth: Int, left: Int, top: Int,
    log: MutableList<String>, cancelled: () -> Boolean,
): Outcome2 = Outcome2(null, "unsupported")
