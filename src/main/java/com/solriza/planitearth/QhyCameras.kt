/*
 * Finds an attached QHY USB camera, works out its model and whether it is the colour or monochrome
 * variant, and builds the vendor command packets that set exposure, gain, offset, USB traffic, bit
 * depth and readout size. openCapture runs the whole sequence in order: choose the device, open it
 * and claim its interfaces, detect colour, resolve the model again, send setup commands, measure
 * the frame length between end markers, and start a bulk stream. detectColour writes
 * colourByProduct and resolveModel reads it, so a model resolved before detection does not carry
 * the colour or monochrome variant. Any failed step closes the connection and returns a
 * CaptureResult with a reason and notes.
 */
package com.solriza.planitearth

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import capture.CaptureResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import streaming.StreamingSession

/**
 * QHY USB cameras, driven directly with control transfers for setup and bulk
 * transfers for the frames.
 */
object QhyCameras {
    /**
     * Positional fields, as resolveModel copies them: running product id, pre-firmware id, name,
     * width, height, scale, bayer, serial (the high-gain threshold in gainCommand), revision (the
     * offset cap in offsetCommand), firmware image, then an optional colour profile pair of name
     * and bayer value.
     */
    val models: List<Model> = listOf(
        Model(0x0679, 0x0678, "QHY5III678M", 3856, 2180, 2.00, 0, 25, 1023, "qhy/QHY5III678.img", Pair("QHY5III678C", 8)),
        // The monochrome 715 shares these ids: the colour reading picks the variant.
        Model(0x0716, 0x0715, "QHY5III715C", 3864, 2192, 1.45, 10, null, 205, "qhy/QHY5III715.img", monochromeName = "QHY5III715M"),
        Model(0x0569, 0x0568, "QHY5III568M", 2472, 2064, 2.74, 0, null, 255, "qhy/QHY5III568.img", Pair("QHY5III568C", 8), 480, mode = ExposureModes.defaultMode),
        Model(0x0586, 0x0585, "QHY5III585M", 3856, 2180, 2.90, 0, null, 255, "qhy/QHY5III585.img", Pair("QHY5III585C", 8), 230, GainProfile.QHY585_662, ExposureModes.firmwareDateMode),
        Model(0x0663, 0x0662, "QHY5III662C", 1936, 1100, 2.90, 8, null, 255, "qhy/QHY5III662.img", gainLimit = 230, sensor = GainProfile.QHY585_662, mode = ExposureModes.fixedMode)
    )

    /**
     * Keyed by running product id and filled only when detectColour gets a definite answer; a
     * later definite reading overwrites the entry, and a concurrent map lets threads read and
     * write it without extra locking.
     */
    val colourByProduct = ConcurrentHashMap<Int, Boolean>()

    // Looks a model up by the id the camera reports before its firmware is loaded.
    fun catalogModelFor(productId: Int): Model? {
        // Builds models from the catalogue profiles for vendor 0x1618; runCatching drops a profile
        // that fails to parse instead of throwing.
        val qhyTables = CatalogueTables.tablesForModelId(0x1618).mapNotNull {
            val product = it.optInt("product")
            ProfileParser.findProtocol(0x1618, product)?.let { p ->
                runCatching { ProfileParser.parseQhy(p) }.getOrNull()
            }
        }
        // Parsed profiles win over the built-in table; the result is null when neither has a model
        // with this pre-firmware id.
        return qhyTables.find { it.chargePumpId == productId }
            ?: models.find { it.chargePumpId == productId }
    }

    // Every QHY exposure command carries microseconds big-endian in bytes 1..4
    // of a 16-byte transfer.
    @JvmStatic
    fun exposureCommand(micros: Long): ByteArray {
        // The clamp keeps the value within Int range, and a zero or negative request becomes 1 µs.
        val u = micros.coerceIn(1, 300_000_000L).toInt()
        return ByteArray(16).also {
            it[0] = 0xA3.toByte()
            // For example, 1,000,000 µs is 0x000F4240, so bytes 1 to 4 become 00 0F 42 40; bytes 5
            // to 15 stay zero.
            ByteBuffer.wrap(it, 1, 4).order(ByteOrder.BIG_ENDIAN).putInt(u)
        }
    }

    // The last gain mode at or below the gain sets the phase and the mode bytes;
    // without one, gains from the model's threshold on use the high-gain mode.
    @JvmStatic
    fun gainCommand(m: Model, gain: Int): ByteArray {
        // A negative gain becomes 0, and a gain above the model's gainLimit is capped at that
        // limit.
        val g = gain.coerceIn(0, m.gainLimit)
        // Takes the last entry in list order whose threshold is at or below the clamped gain, not
        // the first.
        val hit = m.gainCurve.lastOrNull { g >= it.from }
        val (phase, contrast, phase2) = when {
            // If no curve entry matches and serial is 25, a gain of 40 gives phase 15 and the high
            // byte 1, while a gain of 10 gives phase 10 and 0.
            hit != null -> Triple(g - hit.subtract, hit.high, hit.auxiliary)
            m.serial != null && g >= m.serial -> Triple(g - m.serial, 1, 0)
            else -> Triple(g, 0, 0)
        }
        return ByteArray(32).also {
            it[0] = 0xA4.toByte()
            // Phase goes big-endian into bytes 1 and 2, the second phase into bytes 13 and 14, and
            // the mode byte into byte 16; bytes 4, 8 and 12 are fixed at 0x40.
            it[1] = (phase ushr 8).toByte(); it[2] = phase.toByte()
            it[4] = 0x40
            it[8] = 0x40
            it[12] = 0x40; it[13] = (phase2 ushr 8).toByte(); it[14] = phase2.toByte()
            it[16] = contrast.toByte()
        }
    }

    /**
     * The offset is capped at the model's revision field. On QHY5III715C a request of 300 becomes
     * 205, so bytes 1 and 2 are 0x00 and 0xCD.
     */
    @JvmStatic
    fun offsetCommand(m: Model, offset: Int) = ByteArray(16).also {
        it[0] = 0xA8.toByte()
        val v = offset.coerceIn(0, m.revision)
        it[1] = (v shr 8).toByte(); it[2] = v.toByte()
    }

    /**
     * Whether the camera is the colour variant: from the 16-byte 0xCA EEPROM
     * block on cameras that have one, else from the name's M/C suffix, else
     * from byte 6 of the 0xC2 status. Null when no source is definite. A
     * definite answer is remembered per product id.
     */
    fun detectColour(connection: UsbDeviceConnection, product: Int, serial: String?): Boolean? {
        if (hasEeprom(product)) {
            val buf = ByteArray(16)
            // Vendor IN request 0xCA with index 8; only a full 16-byte read is used.
            val n = connection.controlTransfer(0xC0, 0xCA, 0, 8, buf, 16, 1000)
            val colour = if (hasEeprom(product) && n == 16) {
                // For 0x0663 a full read always means colour; for the others byte 1 must be
                // exactly 0 or 1.
                if (product == 0x0663) true else when (buf[1].toInt() and 0xFF) {
                    0x01 -> true
                    0x00 -> false
                    else -> null
                }
            } else null
            if (colour != null) {
                colourByProduct[product] = colour
                return colour
            }
            // When the EEPROM is not definite, only 0x0679 and 0x0716 go on to the name and status
            // checks; the other EEPROM models return null.
            if (product != 0x0679 && product != 0x0716) return null
        }
        // Takes the first three digits followed by M or C: "QHY5III678C" gives true, "QHY5III678M"
        // gives false, and a name without that pattern gives null.
        val serialReading = serial?.let { Regex("""\d{3}([MC])""").find(it)?.groupValues?.get(1) }?.let { it == "C" }
        if (serialReading != null) { colourByProduct[product] = serialReading; return serialReading }
        val status = ByteArray(10)
        val n = connection.controlTransfer(0xC0, 0xC2, 0, 0, status, 10, 1000)
        // Byte 6 is read only when at least 7 bytes came back; a negative transfer result also
        // returns null.
        if (n < 7) return null
        return when (status[6].toInt()) {
            0x01 -> true
            0x00 -> false
            else -> null
        }.also { it?.let { colour -> colourByProduct[product] = colour } }
    }

    /**
     * Matches the id a camera reports before firmware is loaded, while isDrivable matches the
     * running id, so openCapture can tell the two states apart.
     */
    fun isCatalogued(device: UsbDevice) =
        device.vendorId == 0x1618 && catalogModelFor(device.productId) != null
    fun isDrivable(device: UsbDevice) =
        device.vendorId == 0x1618 && resolveModel(device.productId) != null

    // The model for a running camera, switched to its colour or monochrome
    // variant once the camera's colour is known.
    fun resolveModel(productId: Int): Model? {
        // A parsed profile takes priority over the built-in table, as in catalogModelFor, but here
        // the match is on the running product id.
        val parsed = ProfileParser.findProtocol(0x1618, productId)
            ?.let { runCatching { ProfileParser.parseQhy(it) }.getOrNull() }
        val model = parsed ?: models.find { it.productId == productId } ?: return null
        val profile = model.profile
        return when (colourByProduct[productId]) {
            // Colour with a profile takes the profile's name and bayer value and copies every
            // other field; for example, QHY5III678M becomes QHY5III678C with bayer 8.
            true -> if (profile == null) model else Model(
                model.productId, model.chargePumpId, profile.first, model.width, model.height, model.scale,
                profile.second, model.serial, model.revision, model.firmware,
                gainLimit = model.gainLimit, sensor = model.sensor, mode = model.mode,
                monochromeName = model.monochromeName, gainCurve = model.gainCurve
            )
            // Monochrome takes monochromeName with bayer 0 and keeps the colour name and bayer as
            // the profile; for example, QHY5III715C becomes QHY5III715M, with profile QHY5III715C
            // and bayer 10.
            false -> model.monochromeName?.let { mono ->
                Model(
                    model.productId, model.chargePumpId, mono, model.width, model.height, model.scale,
                    0, model.serial, model.revision, model.firmware,
                    if (model.bayer != 0) Pair(model.name, model.bayer) else profile,
                    model.gainLimit, model.sensor, model.mode, gainCurve = model.gainCurve
                )
            } ?: model
            // With no recorded colour, the model stays as parsed or listed.
            null -> model
        }
    }

    // Cameras whose RAW16 output needs the byte swap.
    fun layoutFor(productId: Int) =
        if (productId in intArrayOf(0x0569, 0x0586, 0x0663, 0x0679, 0x0716)) ChannelSwapMode.SWAP else null

    /**
     * Vendor OUT request 0xD1; the result is true only when every byte of the command was
     * transferred.
     */
    @JvmStatic
    fun sendRawCommand(connection: UsbDeviceConnection, command: ByteArray) =
        connection.controlTransfer(0x40, 0xD1, 0, 0, command, command.size, 1000) == command.size

    // The same vendor request through a ControlTransfer; a refusal is noted under its name.
    private fun sendChecked(transport: ControlTransfer, notes: ArrayList<String>, name: String, command: ByteArray) =
        (transport.transfer(0x40, 0xD1, 0, 0, command, command.size, 1000) == command.size)
            .also { if (!it) notes.add("$name refused") }

    // The cameras whose colour identity sits in the 0xCA EEPROM block.
    private fun hasEeprom(product: Int) = product in intArrayOf(0x0569, 0x0586, 0x0663, 0x0679, 0x0716)

    /**
     * A bulk read that returns exactly these 12 bytes marks the end of a frame, both when aligning
     * and when measuring.
     */
    val endMarker = byteArrayOf(
        0x66, 0x66, 0x77, 0x77, 0x55, 0x55, 0x44, 0x44, 0xee.toByte(), 0x11, 0xdd.toByte(), 0x22
    )

    // Bytes a frame carries beyond its pixels.
    val trailerBytes = 16

    /**
     * Opens the attached QHY camera: reads its colour identity, sends the setup
     * sequence, measures the frame size against the end marker, then streams.
     */
    fun openCapture(
        activity: MainActivity,
        exposureMicros: Long,
        gain: Int,
        spread: Int,
        bitDepth: Int,
        notes: ArrayList<String>,
        traffic: Int,
        intendedCameraId: Int? = null
    ): CaptureResult<StreamingSession> {
        // With no USB service, the result reports zero sensor dimensions because no model is known
        // yet.
        val usb = activity.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return CaptureResult(null, "no USB service", 0, 0)
        // When intendedCameraId is given, only that device is considered.
        val devices = usb.deviceList.values.filter {
            intendedCameraId == null || it.deviceId == intendedCameraId
        }
        // A camera that matches only by its pre-firmware id is reported as having no firmware
        // rather than as absent.
        val cam = devices.find { isDrivable(it) } ?: run {
            if (devices.any(::isCatalogued)) {
                notes.add("the QHY camera has no firmware loaded yet")
                return CaptureResult(null, "no firmware", 0, 0)
            }
            notes.add("no QHY camera with a recorded setup attached")
            return CaptureResult(null, "no camera", 0, 0)
        }
        // isDrivable already matched this product id through resolveModel.
        val model = resolveModel(cam.productId)!!
        val sensorW = model.width
        val sensorH = model.height
        // The limit here is 3,000,000 µs, which is tighter than the clamp inside exposureCommand.
        if (exposureMicros <= 0 || exposureMicros > 3_000_000) { notes.add("requested exposure is outside the supported range"); return CaptureResult(null, "unsupported exposure", sensorW, sensorH) }
        if (!usb.hasPermission(cam)) { notes.add("no USB permission for ${cam.deviceName}"); return CaptureResult(null, "no permission", sensorW, sensorH) }
        val conn = usb.openDevice(cam) ?: return CaptureResult(null, "cannot open", sensorW, sensorH)
        var claimed = 0
        // Every interface is claimed with force, and setup goes on if at least one claim succeeds.
        for (i in 0 until cam.interfaceCount) if (conn.claimInterface(cam.getInterface(i), true)) claimed++
        notes.add("${cam.interfaceCount} interface(s), claimed $claimed")
        if (claimed == 0) { conn.close(); return CaptureResult(null, "cannot claim", sensorW, sensorH) }

        // If reading productName throws, the serial is null and colour comes from the EEPROM or
        // the status block only.
        val serial = runCatching { cam.productName }.getOrNull()
        val colour = detectColour(conn, cam.productId, serial)
        val qhyMode = model.mode
        // Models with an exposure mode stop here unless colour is definite.
        if (qhyMode != null && colour == null)
            return CaptureResult<StreamingSession>(null, "identity failed", sensorW, sensorH).also {
                notes.add("QHY EEPROM identity incomplete or unrecognized")
                conn.close()
            }
        // Resolving again after detectColour picks up the colour or monochrome variant; width and
        // height are copied unchanged, so sensorW and sensorH still hold.
        val effective = resolveModel(cam.productId)!!
        val mode = effective.mode
        // Any requested depth other than 16 runs at 8 bits.
        val depth = if (bitDepth == 16) 16 else 8
        notes.add("${effective.name}, ${sensorW}x${sensorH}, $depth-bit" +
            if (colour == null) " (status did not say mono or colour)" else "")
        if (depth == 16 && layoutFor(effective.productId) != null)
            notes.add("RAW16: SDK-verified byte swap, no pixel shift")

        // USB traffic setting scaled from the bandwidth percentage.
        val qhyTrafficCommand = ((100 - traffic.coerceIn(35, 100)) * 60 + 32) / 65
        if (qhyTrafficCommand > 0) notes.add("USB traffic $qhyTrafficCommand (bandwidth $traffic%)")
        val readoutLine = effective.height
        run {
            if (mode != null) {
                val qhy = ControlSender(conn, 6)
                val byteMode8 = depth == 8 || depth == 16
                require(byteMode8)
                // The mode's hello count sets how many 0xA0 commands are sent; any refusal closes
                // the connection and ends setup.
                repeat(mode.helloCount) { if (!sendChecked(qhy, notes, "a0", ByteArray(16).apply { this[0] = 0xA0.toByte() })) { conn.close(); return CaptureResult(null, "setup failed", sensorW, sensorH) } }
                Thread.sleep(mode.settleMs.toLong())
                // Some modes set 8-bit depth before gain and the other settings are sent.
                if (mode.initialDepth8 && !sendChecked(qhy, notes, "initial depth", ByteArray(16).apply { this[0] = 0xA7.toByte(); this[1] = 0 })) { conn.close(); return CaptureResult(null, "setup failed", sensorW, sensorH) }
                // Traffic is capped at 0x3C, and depth byte 1 is 1 only for 16-bit.
                val commands = listOf(
                    "gain" to gainCommand(effective, gain),
                    "offset" to offsetCommand(effective, spread),
                    "traffic" to ByteArray(16).apply { this[0] = 0xA5.toByte(); this[1] = qhyTrafficCommand.coerceIn(0, 0x3C).toByte() },
                    "depth" to ByteArray(16).apply { this[0] = 0xA7.toByte(); this[1] = if (depth == 16) 1 else 0 }
                )
                for ((name, command) in commands)
                    if (!sendChecked(qhy, notes, name, command)) { conn.close(); return CaptureResult(null, "setup failed", sensorW, sensorH) }
                // A status read shorter than 10 bytes fails setup when the mode asks for the
                // firmware status.
                val status = if (mode.readFirmware) {
                    ByteArray(10).takeIf {
                        conn.controlTransfer(0xC0, 0xC2, 0, 0, it, it.size, 1000) == it.size
                    } ?: run {
                        notes.add("firmware status incomplete")
                        conn.close()
                        return CaptureResult(null, "setup failed", sensorW, sensorH)
                    }
                } else null
                // Firmware dates from the model's threshold on take the narrow full-frame command.
                val narrow = if (mode.widthMode == DateStampMode.FIRMWARE_DATE) {
                    // A FIRMWARE_DATE mode depends on readFirmware having produced the status;
                    // otherwise requireNotNull throws.
                    requireNotNull(status).also { require(it.size == 10) }.let { s ->
                        var m = s[0].toInt() and 255; var d = s[1].toInt() and 255
                        // A first byte below 26 means the stamp is shifted. For example, bytes
                        // 0x02, 0x35, 0x10 give m = 0x55 and d = 16.
                        if (m < 26) { m = ((m shl 4) + d) and 255; d = s[2].toInt() and 255 }
                        // The high nibble gives the year, plus 0x10 when m is below 160, and the
                        // low nibble gives the month: m = 0x55 gives year 0x15 and month 5.
                        val year = (m ushr 4) or (if (m < 160) 0x10 else 0)
                        val month = m and 15
                        // A stamp on or after the mode's year, month and day selects the narrow
                        // command.
                        year > mode.year || (year == mode.year && (month > mode.month || (month == mode.month && d >= mode.day)))
                    }
                } else false
                // The width is sent only for a narrow or FIXED mode, and 0 is sent otherwise.
                val depthFlag = if (narrow || mode.widthMode == DateStampMode.FIXED) effective.width else 0
                // For QHY5III662C the width 1936 goes in as 0x07 0x90 and the height 1100 as 0x04
                // 0x4C.
                val init = ByteArray(16).apply { this[0] = 0xA2.toByte(); this[1] = if (narrow) 1 else 0
                    this[2] = (depthFlag ushr 8).toByte(); this[3] = depthFlag.toByte()
                    this[6] = (readoutLine shr 8).toByte(); this[7] = readoutLine.toByte() }
                var failed: String? = null
                // Gain is sent again after the full-frame and exposure commands, and the first
                // refusal stops the loop.
                for ((name, command) in listOf(
                    "full frame" to init,
                    "exposure" to exposureCommand(exposureMicros),
                    "gain" to gainCommand(effective, gain)
                )) if (!sendChecked(qhy, notes, name, command)) { failed = "setup failed"; break }
                if (failed != null) { conn.close(); return CaptureResult(null, failed, sensorW, sensorH) }
            } else {
                // Models without an exposure mode use the raw sender, with two hello commands
                // before the settings.
                for ((name, command) in listOf(
                    "a0" to ByteArray(16).apply { this[0] = 0xA0.toByte() },
                    "a0" to ByteArray(16).apply { this[0] = 0xA0.toByte() },
                    "gain" to gainCommand(effective, gain),
                    "offset" to offsetCommand(effective, spread),
                    "traffic" to ByteArray(16).apply { this[0] = 0xA5.toByte(); this[1] = qhyTrafficCommand.coerceIn(0, 0x3C).toByte() }
                )) {
                    // A 200 ms pause comes before gain on this path only.
                    if (name == "gain") Thread.sleep(200)
                    if (!sendRawCommand(conn, command)) {
                        notes.add("$name refused")
                        conn.close(); return CaptureResult(null, "setup failed", sensorW, sensorH)
                    }
                }
                val status = ByteArray(10)
                // This status is only logged as hex; a negative result gives an empty listing
                // through maxOf.
                val statusRead = conn.controlTransfer(0xC0, 0xC2, 0, 0, status, status.size, 1000)
                notes.add("status ($statusRead): " + status.take(maxOf(statusRead, 0))
                    .joinToString(" ") { (it.toInt() and 255).toString(16) })
                // This path sends depth before height, and its 0xA2 packet carries only the
                // readout height.
                for ((name, command) in listOf(
                    "depth" to ByteArray(16).apply { this[0] = 0xA7.toByte(); this[1] = if (depth == 16) 1 else 0 },
                    "height" to ByteArray(16).apply { this[0] = 0xA2.toByte()
                        this[6] = (readoutLine shr 8).toByte(); this[7] = readoutLine.toByte() },
                    "exposure" to exposureCommand(exposureMicros),
                    "gain" to gainCommand(effective, gain)
                )) {
                    if (!sendRawCommand(conn, command)) {
                        notes.add("$name refused"); conn.close(); return CaptureResult(null, "setup failed", sensorW, sensorH)
                    }
                }
            }
        }

        // found.first is the interface index and found.second is the endpoint.
        val found = BulkStreamer.findInputEndpoint(cam) ?: run {
            notes.add("no bulk IN endpoint")
            conn.close()
            return CaptureResult(null, "no endpoint", sensorW, sensorH)
        }
        val ep = found.second
        notes.add(String.format("bulk IN 0x%02x on interface %d, max packet %d", ep.address, found.first, ep.maxPacketSize))
        // For 8-bit QHY5III678M, 3856·2180 = 8,406,080 pixel bytes, so expected is 8,406,096 and
        // limit is 25,218,288.
        val nominal = depth / 8 * (sensorW * sensorH)
        val expected = trailerBytes + nominal
        val limit = expected * 3L
        // Measuring starts only after this alignment has succeeded.
        val aligned = BulkStreamer.alignToEndMarker(conn, ep, endMarker, limit)
        // Measure the frame as the bytes read up to the next end marker.
        val width2 = run {
            if (!aligned) return@run -1
            // Reads in 16 KiB chunks, and three empty or failed reads in a row give -1; seen
            // includes the 12 marker bytes.
            val tmp = ByteArray(16_384); var run = 0; var seen = 0L
            while (seen < limit) { val got = conn.bulkTransfer(ep, tmp, 0, tmp.size, 2000)
                if (got <= 0) { if (++run >= 3) return@run -1; continue } ; run = 0; seen += got
                if (got == endMarker.size && tmp.copyOf(got).contentEquals(endMarker)) return@run seen.toInt() }; -1 }
        // A frame is accepted from 12 to 4096 bytes past the pixels, so the 8,406,096 bytes above
        // would pass.
        if (width2 < nominal + 12 || width2 > nominal + 4096) {
            notes.add("frame measured at $width2 bytes, expected $expected")
            conn.close()
            return CaptureResult(null, "no frames", sensorW, sensorH)
        }
        notes.add("frame is $width2 bytes, ${width2 - nominal} past the pixels")
        // Each frame is width2 bytes, and realignment searches up to three frames; width2 - 12 is
        // where the end marker begins inside a measured frame.
        val stream = BulkStreamer.startStream(
            conn, ep, width2, notes,
            { },
            { BulkStreamer.alignToEndMarker(conn, found.second, endMarker, width2 * 3L) },
            intArrayOf(width2 - 12), endMarker, false
        ) ?: run {
            conn.close()
            return CaptureResult(null, "no frames", sensorW, sensorH)
        }
        Log.i("SkyCaptureASI", "qhy streaming: ${notes.joinToString("; ")}")
        // The session carries the effective model, so it has the colour or monochrome name and
        // bayer value.
        return CaptureResult(StreamingSession(conn, cam, stream, effective, 19), "streaming", sensorW, sensorH)
    }
}
