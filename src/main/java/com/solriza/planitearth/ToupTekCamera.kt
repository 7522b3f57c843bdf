/*
 * Finds a supported camera on USB, opens it and claims its interfaces, then sends a setup sequence
 * of control transfers with exposure, gain and row-window values patched in. After that it
 * measures one frame from the bulk IN endpoint and hands the connection to BulkStreamer. findModel
 * supplies the profile, preferring a parsed protocol over the built-in list. computeTiming,
 * computeFrameTiming, gainIndexFor and gainStepFor turn microseconds and gain percent into the
 * register values that runSetupSequence writes. openAndStream fixes the order: permission,
 * openDevice, claim, setupCamera, endpoint lookup, frame measurement, startStream. Once the device
 * is opened, each failure path closes the connection and returns a CaptureResult with a null
 * session and a short reason.
 */
package com.solriza.planitearth

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import capture.CaptureResult
import capture.RowWindow
import geometry.SignatureState
import kotlin.math.log10
import timing.FrameTiming

/**
 * ToupTek cameras driven over raw USB: a recorded setup sequence of control
 * transfers, then frames read from the bulk IN endpoint.
 */
object ToupTekCamera {
    /**
     * Built-in profiles matched by USB product id; findModel falls back to them only when no
     * parsed protocol yields a profile for that id. The second entry also carries filterInfo,
     * which sends computeFrameTiming down its line-count path.
     */
    val cameras = listOf(
        CameraProfile2(4677, "ToupTek ATR428M", 3200, 2200, 4.5, 2256L,
            ExposureCalculator.setupSteps, ExposureCalculator.wideSetupSteps),
        CameraProfile2(5320, "ToupTek G3M715C", 3840, 2160, 1.45, 2250L,
            RtlSdrTableV2.opTable, RtlSdrTableV1.opTable,
            RtlSdrTableV2.initBytes, RtlSdrTableV1.initBytes,
            filterInfo = ExposureTiming(24.0079, 235, 450, 4, 8, 1),
            cameraInfo = ChannelSwapMode.AS_IS))
    /**
     * The one vendor id accepted by isDrivable and passed to the protocol lookup in findModel.
     */
    private const val VENDOR_ID = 0x0547

    /**
     * A device with this vendor id but an unknown product id is not drivable, so openAndStream
     * skips it.
     */
    fun isDrivable(device: UsbDevice) = device.vendorId == VENDOR_ID && findModel(device.productId) != null

    /** A command is acknowledged by a single reply byte of 0x08. */
    fun isAcknowledged(result: Int, reply: ByteArray) =
        result == 1 && reply.isNotEmpty() && reply[0].toInt() == 0x08

    /**
     * Gives two entries only for a protocol-1 profile asked about 0x08. openAndStream passes its
     * target bit depth here, so 8-bit on such a profile gives two entries. It only checks whether
     * the list has more than one entry. An unknown id gives a null profile and the single-entry
     * list.
     */
    fun getSupportedBitDepths(id: Int, exposure1024: Int): List<Int> {
        val profile = findModel(id)
        return if (profile?.protocol == 1 && exposure1024 == 0x08) listOf(0x23, 0x64) else listOf(0x64)
    }

    /** Sensor timing for an exposure in microseconds; the timer counts 50 ns units. */
    @JvmStatic
    fun computeTiming(profile: CameraProfile2, exposureUs: Long, exposure1024: Int, gain: Int, channelSwap: Boolean): ExposureRegisters {
        // Matches the range openAndStream enforces, so values coming from there pass through
        // unchanged.
        val microseconds2 = exposureUs.coerceIn(1, 3_000_000)
        // One microsecond is twenty 50 ns ticks; 10,000 µs becomes 200,000 ticks.
        val exposure = microseconds2 * 20
        // Despite its name, this is used as a tick-per-line divisor below, and it doubles for
        // 16-bit or slow-link mode.
        val bytesPerSecond = if (exposure1024 == 0x10 || channelSwap) 344L else 172L
        // Integer division gives whole lines, for example 200,000 / 172 = 1162 lines of exposure.
        val width = exposure / bytesPerSecond
        // The frame length is the larger of a floor and the exposure plus 12 lines. The floor is
        // maxExposure minus sensorHeight plus the gain argument, and runSetupSequence passes the
        // window height as that argument. With a floor of 50 and 1162 exposure lines, this gives
        // 1174.
        val frameUnits = maxOf(profile.maxExposure - profile.sensorHeight + gain, 12 + width)
        // The second value is the frame length less the exposure lines, so a longer exposure
        // lowers it. The third is the tick count less 100.
        return ExposureRegisters(frameUnits, frameUnits - width, exposure - 100)
    }

    /**
     * Gives a frame length in lines and a second line count that runSetupSequence writes as SHR0.
     * maxExposure serves as the minimum frame length.
     */
    @JvmStatic
    fun computeFrameTiming(profile: CameraProfile2, exposureUs: Long, exposure1024: Int): FrameTiming {
        val header = profile.maxExposure
        val microseconds = exposureUs.coerceIn(1L, 3_000_000L)
        // With filterInfo, the exposure is converted to lines through the profile's scale and the
        // divisor for the bit depth.
        profile.filterInfo?.let { timing ->
            val divisor = if (exposure1024 == 0x10) timing.divisor16 else timing.divisor8
            // Never fewer than minimumLines. Rounding uses the double product, so long exposures
            // keep their precision.
            val lineService = maxOf(timing.minimumLines.toLong(), Math.round(microseconds.toDouble() *
                timing.scale.toDouble() / divisor.toDouble()))
            // A short exposure fits inside the default frame: the frame stays at header, and the
            // second value is the lines left over. With header 2250, padding 8 and 1000 lines, the
            // result is (2250, 1250).
            if (lineService < header - timing.framePadding)
                return FrameTiming(2, header, header - lineService)
            // A longer exposure stretches the frame to the lines plus framePadding, and the second
            // value becomes the fixed longShutter.
            return FrameTiming(2, lineService + timing.framePadding, timing.longShutter.toLong())
        }
        // Without filterInfo, one line lasts lineTimeUs, scaled by wideLineTimeUs in 16-bit mode.
        val width = profile.lineTimeUs * if (exposure1024 == 0x10) profile.wideLineTimeUs else 1.0
        val lineService = Math.round(microseconds / width)
        // The frame is at least header and at least 4 lines more than the exposure. With 10 µs
        // lines, 5000 µs gives 500 lines, so a header of 2256 sets the frame to 2256 and the
        // second value to 1756.
        val frame = maxOf(header, 4 + lineService)
        // The second value never drops below 8 lines.
        val dead = maxOf(8L, frame - lineService)
        return FrameTiming(2, frame, dead)
    }

    /** Gain in percent → register steps of 0.3 dB. */
    @JvmStatic
    fun gainStepFor(profile: CameraProfile2, gain: Int): Int {
        // The percent is clamped between the profile's warmupFrames and maxGain, then converted to
        // decibels; 200% gives about 6.02 dB.
        val dB = 20.0 * log10(gain.coerceIn(profile.warmupFrames, profile.maxGain) / 100.0)
        // 6.02 / 0.3 is about 20.07, which floors to step 20. The tiny epsilon keeps a value that
        // lands just under a whole step from flooring one step low.
        return Math.floor(dB / 0.3 + 1.0e-9).toInt()
    }

    /** Gain in percent → register units of 0.1 dB. */
    @JvmStatic
    fun gainIndexFor(gain: Int): Int {
        // 200 × log10 equals ten times the decibels. The clamp keeps the result between 0 (100%)
        // and 479 (25000%), and 200% gives 60.
        return Math.floor(log10(gain.coerceIn(100, 25000) / 100.0) * 200 + 1.0e-9).toInt()
    }

    /** Six-byte command: ba 02 00 <gainIndex high byte> <coarse low> <coarse high>. */
    @JvmStatic
    fun buildExposureCommand(gainIndex: Int, coarse: Long): ByteArray =
        byteArrayOf(0xba.toByte(), 0x02, 0x00, (gainIndex shr 8).toByte(),
            (coarse and 0xff).toByte(), (coarse shr 8).toByte())

    /** Six-byte command: 34 01 <gainIndex low byte> 30 <coarse low> 00. */
    @JvmStatic
    fun buildGainCommand(gainIndex: Int, coarse: Long): ByteArray =
        byteArrayOf(0x34, 0x01, (gainIndex and 0xff).toByte(), 0x30,
            (coarse and 0xff).toByte(), 0x00)

    /**
     * Returns a session with status "streaming" only after setup has succeeded and one frame has
     * been measured at the expected size. The width and height are returned even on failure, once
     * the profile is known.
     */
    fun openAndStream(activity: MainActivity, exposureUs: Long,
                      gain1024: Int, exposure1024: Int, window: RowWindow?,
                      log: ArrayList<String>, gainFloor: Int = 100,
                      deviceId: Int? = null): CaptureResult<UsbDeviceSession> {
        // Returns before anything is logged if the USB service is unavailable.
        val usb = activity.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return CaptureResult(null, "no USB service", 0, 0)

        // A deviceId narrows the search to that device. Otherwise the first drivable device in
        // deviceList iteration order is used.
        val device = usb.deviceList.values
            .filter { deviceId == null || it.deviceId == deviceId }
            .firstOrNull { isDrivable(it) }
            ?: run {
                log.add("no ToupTek camera with a recorded setup attached")
                return CaptureResult(null, "no camera", 0, 0)
            }

        // isDrivable already required a non-null lookup for this product id.
        val profile = findModel(device.productId)!!
        // A protocol of 2 later selects the profile-based stop and exposure actions.
        val cfaChannels = profile.protocol
        // Without a window, one is built from sensorHeight. Its offset is used as the frame height
        // and its row as the start row.
        val effectiveWindow = window ?: RowWindow(0, profile.sensorHeight, 0)
        val width = profile.sensorWidth
        val height = effectiveWindow.offset
        if (!(exposureUs > 0 && exposureUs <= 3_000_000)) {
            log.add("requested exposure is outside the supported range")
            return CaptureResult(null, "unsupported exposure", width, height)
        }
        // Only 0x10 selects 16-bit. The resulting 8 or 16 is passed down as the exposure1024
        // argument, so the 0x10 and 0x08 checks in setup line up with it.
        val targetBitDepth = if (exposure1024 == 0x10) 16 else 8
        val hasFasterEightBitMode = getSupportedBitDepths(profile.id, targetBitDepth).size > 1
        // The default gainFloor of 100 keeps slow-link mode off.
        val slowBusMode = hasFasterEightBitMode && gainFloor < 100
        log.add("${profile.modelName}, ${width}x$height from row ${effectiveWindow.row}, " +
            "$targetBitDepth-bit${if (slowBusMode) ", slow link" else ""}")

        if (!usb.hasPermission(device)) {
            log.add("no USB permission for ${device.deviceName}")
            return CaptureResult(null, "no permission", width, height)
        }
        // openDevice returns null on failure; nothing needs closing yet.
        val connection = usb.openDevice(device)
            ?: return CaptureResult(null, "cannot open", width, height)
        var claimed = 0
        // Interfaces are claimed with force set. Setup proceeds if at least one claim succeeds.
        for (i in 0 until device.interfaceCount)
            if (connection.claimInterface(device.getInterface(i), true)) claimed++
        log.add("${device.interfaceCount} interface(s), claimed $claimed")
        if (claimed == 0) { connection.close(); return CaptureResult(null, "cannot claim", width, height) }

        // A failure or exception in setup is already logged by setupCamera; the connection is
        // closed here.
        if (!setupCamera(connection, profile, exposureUs, gain1024, targetBitDepth, effectiveWindow, slowBusMode, log)) {
            connection.close()
            return CaptureResult(null, "setup failed", width, height)
        }

        // The pair holds the interface index first and the endpoint second, as the log line below
        // shows.
        val inEndpoint = BulkStreamer.findInputEndpoint(device)
        if (inEndpoint == null) {
            log.add("no bulk IN endpoint")
            connection.close(); return CaptureResult(null, "no endpoint", width, height)
        }
        val ep = inEndpoint.second
        log.add("bulk IN 0x%02x on interface %d, max packet %d".format(
            ep.address, inEndpoint.first, ep.maxPacketSize))

        // The first short packet only synchronizes; the bytes up to and
        // including the next short packet are one whole frame.
        val frameBytes = width * height * (targetBitDepth / 8)
        // Reading stops if three frames' worth of bytes arrive without two short packets. For
        // 3200×2200 at 8-bit, the frame is 7,040,000 bytes and the limit is 21,120,000.
        val assemblyLimit = 3L * frameBytes
        // A read that returns fewer bytes than the buffer size counts as a short packet.
        val streamBuffer = ByteArray(16384)
        var frameStarted = false
        var total = 0L
        var failures = 0
        var measured = 0
        // Bytes before the first short packet count only toward the limit. Bytes from then through
        // the second short packet are measured as the frame.
        while (true) {
            if (total < assemblyLimit) {
                // Each read waits up to 2000 ms.
                val got = connection.bulkTransfer(ep, streamBuffer, 0, streamBuffer.size, 2000)
                if (got > 0) {
                    total += got
                    if (frameStarted) measured += got
                    if (got < streamBuffer.size) {
                        if (frameStarted) break
                        frameStarted = true
                    }
                    failures = 0
                    continue
                }
                // A non-positive read is retried twice. Failures only need to be consecutive,
                // because any successful read resets the count.
                if (++failures < 3) continue
            }
            // Reaching the limit or a third failure marks the measurement invalid, so the size
            // check below fails.
            measured = -1
            break
        }
        // Built before the size check, because both the success path and the failure path may
        // invoke it.
        val stop: () -> Any? = if (cfaChannels == 2) ProfileControlAction(connection, profile, 10)
            else UsbControlAction(connection, 0)
        // Up to 4096 bytes past the pixel data are accepted. For 3840×2160 at 8-bit (8,294,400
        // bytes), a measurement of 8,294,912 passes with 512 extra bytes. The streamer is given
        // measured, not frameBytes.
        if (measured >= frameBytes && measured <= frameBytes + 4096) {
            val happened = measured - frameBytes
            log.add("frame is $measured bytes${if (measured > frameBytes) ", $happened past the pixels" else ""}")
            // The exposure action is built from the same parameters as setupCamera for protocol 2.
            // For other protocols it uses the plain control action with 1.
            val setExp: () -> Any? = if (cfaChannels == 2)
                SynchronousTransferAction(connection, profile, exposureUs, gain1024, targetBitDepth, effectiveWindow,
                    slowBusMode, log) else UsbControlAction(connection, 1)
            val stream = BulkStreamer.startStream(connection, ep, measured, log, stop, setExp)
            // The camera is stopped before the connection closes.
            if (stream == null) {
                stop.invoke()
                connection.close()
                return CaptureResult(null, "no frames", width, height)
            }
            Log.i("AstroAppASI", "touptek streaming: ${log.joinToString("; ")}")
            return CaptureResult(
                UsbDeviceSession(connection, device, stream,
                    profile, targetBitDepth, height,
                    slowBusMode),
                "streaming", width, height)
        }
        log.add("frame measured at $measured bytes, expected $frameBytes")
        stop.invoke()
        connection.close()
        return CaptureResult(null, "no frames", width, height)
    }

    /**
     * A parsed protocol takes precedence. If parsing throws, the built-in cameras entry is used
     * instead.
     */
    fun findModel(id: Int) =
        ProfileParser.findProtocol(VENDOR_ID, id)?.let { runCatching { ProfileParser.parseTouptek(it) }.getOrNull() }
            ?: cameras.firstOrNull { it.id == id }

    /**
     * Wraps runSetupSequence so that any throw becomes false, with its message logged. On failure,
     * a protocol-2 camera also gets resetRegisters. profile.bitDepth sits in the timeout position
     * of every transfer made here.
     */
    @JvmStatic
    fun setupCamera(
        connection: UsbDeviceConnection,
        profile: CameraProfile2,
        exposureUs: Long,
        gain1024: Int,
        exposure1024: Int,
        window: RowWindow,
        slowBusMode: Boolean,
        log: ArrayList<String>,
    ): Boolean {
        val controlTransfer = ControlSender(connection, 6)
        val accepted = try {
            // runSetupSequence takes the raw connection from this sender and invokes the
            // dispatching function with each step's delay field.
            runSetupSequence(
                profile, exposureUs, gain1024, exposure1024, window, slowBusMode, log,
                controlTransfer,
                DispatchingFunction(11),
            )
        } catch (error: Throwable) {
            log.add("camera setup exception: ${error.message}")
            false
        }
        if (!accepted && profile.protocol == 2) resetRegisters(controlTransfer, profile.bitDepth)
        return accepted
    }

    /**
     * Walks a flat list of eight-int steps, sends each one and stops at the first refusal. There
     * are three kinds of step: non-control steps with a payload from initBytes, control 0x0b
     * register writes whose value is recomputed, and all other transfers, which may feed the
     * identity and revision checks. Exceptions pass up to setupCamera.
     */
    fun runSetupSequence(
        profile: CameraProfile2,
        exposureUs: Long,
        gain1024: Int,
        exposure1024: Int,
        window: RowWindow,
        slowBusMode: Boolean,
        log: ArrayList<String>,
        controlTransfer: ControlSender,
        functionWriteTransfer: DispatchingFunction,
    ): Boolean {
        val transferred = controlTransfer.connection
        // The window height goes in as the gain argument, so it raises computeTiming's
        // frame-length floor.
        val times = computeTiming(profile, exposureUs, exposure1024, window.offset, slowBusMode)
        val exposure = times.lineTiming
        val pre = times.exposureLines
        val vmax = times.frameLength
        val gainIndex = gainIndexFor(gain1024)
        val frameTiming = computeFrameTiming(profile, exposureUs, exposure1024)
        val lineService = frameTiming.frameLength
        val deadTime = frameTiming.exposureLines
        val gainStep = gainStepFor(profile, gain1024)
        log.add(
            if (profile.protocol == 2)
                "frame $lineService lines, SHR0 $deadTime, gain ${gainStep * 0.3} dB"
            else
                "VMAX $vmax, SHS $pre, timer $exposure, gain ${gainIndex / 10.0} dB")

        // Operations and payload bytes must come from the same pair, because each step's payload
        // offset indexes initBytes.
        val operations = if (exposure1024 == 0x10) profile.setupWideData else profile.setupData
        val initBytes = if (exposure1024 == 0x10) profile.setupWideDataRaw else profile.setupDataRaw
        // One shared reply buffer serves every read step; read lengths are capped at its size.
        val resp = ByteArray(4096)

        // Identity tracking and the revision patch exist only when the profile has sensorInfo.
        val geometryStages = profile.sensorInfo?.let(::SignatureState)
        var bulkOpIndex = 0
        // Each step is eight ints: flag, request type, request, value, index,
        // length, a value for the step callback, and the offset of its payload.
        while (bulkOpIndex < operations.size) {
            val isControl = operations[bulkOpIndex] == 1
            val requestType = operations[bulkOpIndex + 1]
            val request = operations[bulkOpIndex + 2]
            var value = operations[bulkOpIndex + 3]
            val index = operations[bulkOpIndex + 4]
            val length = operations[bulkOpIndex + 5]
            val timeO = operations[bulkOpIndex + 6]
            val arg7 = operations[bulkOpIndex + 7]
            bulkOpIndex += 8

            // A positive delay field is acted on before the step's transfer.
            if (timeO > 0) functionWriteTransfer.invoke(timeO.toLong())

            // Non-control steps with a negative payload offset fall through to the generic branch
            // below.
            if (!isControl && arg7 >= 0) {
                // An offset plus length beyond initBytes throws here, and setupCamera turns that
                // into a failed setup.
                var data = initBytes.copyOfRange(arg7, arg7 + length)
                if (profile.protocol == 2 && request == 0x22) {
                    // The identity and revision reads must come earlier in the list than this
                    // payload, or setup fails.
                    if (geometryStages != null && !geometryStages.isComplete()) {
                        log.add("camera identity/revision incomplete before sensor setup")
                        return false
                    }
                    // Payload is a list of six-byte register writes; patch in the timing and gain.
                    data = data.copyOf()
                    var geometryPacketOffset = 0
                    // The payload is walked in six-byte records, and a trailing partial record is
                    // ignored. Byte 0 (0x34 or 0xba) selects the record kind, and bytes 2–3 hold
                    // the register in little-endian order.
                    while (geometryPacketOffset + 6 <= data.size) {
                        val writeLength = data[geometryPacketOffset].toInt() and 0xff
                        val writeIndex =
                            (data[geometryPacketOffset + 2].toInt() and 0xff) or
                                    ((data[geometryPacketOffset + 3].toInt() and 0xff) shl 8)
                        when {
                            // A deadTime of 0x012345 puts 0x45 into 0x3050, 0x23 into 0x3051 and
                            // 0x01 into 0x3052.
                            writeLength == 0x34 && writeIndex == 0x3050 -> data[geometryPacketOffset + 4] = deadTime.toByte()
                            writeLength == 0x34 && writeIndex == 0x3051 -> data[geometryPacketOffset + 4] = (deadTime shr 8).toByte()
                            writeLength == 0x34 && writeIndex == 0x3052 -> data[geometryPacketOffset + 4] = (deadTime shr 16).toByte()
                            writeLength == 0x34 && writeIndex == 0x30d0 -> data[geometryPacketOffset + 4] = gainStep.toByte()
                            writeLength == 0x34 && writeIndex == 0x30d1 -> data[geometryPacketOffset + 4] = (gainStep shr 8).toByte()
                            // 0x0500 receives the high 16 bits of the frame length and 0x0600 the
                            // low 16 bits, each little-endian. A frame length of 70000 (0x11170)
                            // writes 01 00 and 70 11.
                            writeLength == 0xba && writeIndex == 0x0500 -> {
                                val long = lineService shr 16
                                data[geometryPacketOffset + 4] = long.toByte()
                                data[geometryPacketOffset + 5] = (long shr 8).toByte()
                            }
                            writeLength == 0xba && writeIndex == 0x0600 -> {
                                val short = lineService and 0xffffL
                                data[geometryPacketOffset + 4] = short.toByte()
                                data[geometryPacketOffset + 5] = (short shr 8).toByte()
                            }
                        }
                        geometryPacketOffset += 6
                    }
                    // A second pass, keyed on the observed revision. check and require throw on a
                    // broken invariant, and setupCamera catches that. Here the selector reads
                    // bytes 0–1 as a 16-bit value.
                    run geometryPatch@{
                        val completeGeometry = geometryStages ?: return@geometryPatch
                        check(completeGeometry.isComplete())
                        require(data.size % 6 == 0)
                        val patch = completeGeometry.spec.geometryPatch
                            ?: return@geometryPatch
                        val disposition = requireNotNull(completeGeometry.geometryRevision)
                        // At or above fromRevision, value is written. Below it, previousValue is
                        // written, or nothing at all if previousValue is null.
                        val word = if (disposition >= patch.fromRevision) {
                            patch.value
                        } else {
                            patch.previousValue ?: return@geometryPatch
                        }
                        data = data.copyOf()
                        for (patchOffset in data.indices step 6) {
                            val geometrySelector =
                                (data[patchOffset].toInt() and 0xff) or
                                        ((data[patchOffset + 1].toInt() and 0xff) shl 8)
                            val geometryRegister =
                                (data[patchOffset + 2].toInt() and 0xff) or
                                        ((data[patchOffset + 3].toInt() and 0xff) shl 8)
                            if (geometrySelector == patch.selector &&
                                geometryRegister == patch.register) {
                                data[patchOffset + 4] = word.toByte()
                                data[patchOffset + 5] = (word ushr 8).toByte()
                            }
                        }
                    }
                }
                // The transfer must return exactly the payload length.
                val sent = transferred.controlTransfer(
                    requestType, request, value, index, data, length,
                    profile.bitDepth)
                if (sent != length) {
                    // bulkOpIndex has already advanced, so bulkOpIndex / 8 is the 1-based number
                    // of this step.
                    log.add("step ${bulkOpIndex / 8}: request %02x with %d bytes refused".format(request, length)); return false
                }
                continue
            }

            // The register index and the high byte of the table's value select the computed value
            // that replaces it. Unmatched writes keep the table's value. The table's request type
            // is not used; each write goes out as vendor IN 0xc0 with a one-byte echo.
            if (isControl && request == 0x0b) {
                val setMsb = value ushr 8
                val time2 = profile.sensorWidth
                // sensorWidth plus 23, rounded down to a multiple of 8: 3200 becomes 3216.
                val registerValue = (time2 + 23) / 8 * 8
                // Multiplied by bytes per pixel (1 for 8-bit, 2 for 16-bit), so 3216 at 8-bit.
                val rowStride = registerValue * (exposure1024 / 8)
                // Width in eighths, rounded up and doubled: 3200 gives 800.
                val registerBytes = (time2 + 7) / 8 * 2
                // 3216 / 512 is 6.
                val placeholderValue = rowStride / 512
                val windowBytesThisRegister = 0x10 * (exposure1024 / 8)
                // (3216 % 512 − 16) / 8 = (144 − 16) / 8 = 16 at 8-bit.
                val binningMode = (rowStride % 512 - windowBytesThisRegister) / 8
                // Rows below the window: with sensorHeight 2200, height 1000 and start row 100,
                // this gives 1100.
                val halfWidth = profile.sensorHeight - window.offset - window.row
                val rowAddress = window.offset + 8
                value = when {
                    // Multi-byte values are split across consecutive steps, low byte first, each
                    // tagged by its own high byte.
                    index == 0x1003 && setMsb == 0x22 -> (setMsb shl 8) or (halfWidth and 0xff)
                    index == 0x1003 && setMsb == 0x23 -> (setMsb shl 8) or ((halfWidth shr 8) and 0xff)
                    index == 0x1003 && setMsb == 0x24 -> (setMsb shl 8) or (registerValue and 0xff)
                    index == 0x1003 && setMsb == 0x25 -> (setMsb shl 8) or ((registerValue shr 8) and 0xff)
                    index == 0x1003 && setMsb == 0x26 -> (rowAddress and 0xff) or (setMsb shl 8)
                    index == 0x1003 && setMsb == 0x27 -> ((rowAddress shr 8) and 0xff) or (setMsb shl 8)
                    index == 0xa200 -> registerBytes
                    index == 0xa400 -> window.offset
                    index == 0x5c00 -> (binningMode shl 8) or placeholderValue
                    // (6 + 1) × 2200 = 15400 for a full-height window on the example width.
                    index == 0x5e00 -> { val linesPerWindow = placeholderValue + 1
                        linesPerWindow * window.offset }
                    // Overrides the table only in slow-link 8-bit mode.
                    index == 0x8000 && slowBusMode && exposure1024 == 0x08 -> 0x158
                    index == 0x1004 && setMsb == 0x40 -> (setMsb shl 8) or (pre and 0xffL).toInt()
                    index == 0x1004 && setMsb == 0x41 -> (setMsb shl 8) or ((pre shr 8) and 0xffL).toInt()
                    index == 0x1004 && setMsb == 0x42 -> (setMsb shl 8) or ((pre shr 16) and 0xffL).toInt()
                    index == 0x1007 && setMsb == 0x14 -> (setMsb shl 8) or (gainIndex and 0xff)
                    index == 0x1007 && setMsb == 0x15 -> (setMsb shl 8) or ((gainIndex shr 8) and 0xff)
                    // The frame length and the tick count are each split into high and low 16-bit
                    // halves across two register indexes.
                    index == 0x4000 -> ((vmax shr 16) and 0xffffL).toInt()
                    index == 0x5000 -> (vmax and 0xffffL).toInt()
                    index == 0xec05 -> ((exposure shr 16) and 0xffffL).toInt()
                    index == 0xec06 -> (exposure and 0xffffL).toInt()
                    else -> value
                }
                val echo = ByteArray(1)
                val echoed = transferred.controlTransfer(0xc0, 0x0b, value, index,
                    echo, 1, profile.bitDepth)
                if (!isAcknowledged(echoed, echo)) {
                    log.add("step ${bulkOpIndex / 8}: write %04x=%04x refused".format(index, value)); return false
                }
            } else {
                // Zero-length steps send no buffer.
                val readBuffer = if (length > 0) resp else null
                val sent = transferred.controlTransfer(requestType, request, value, index,
                    readBuffer, minOf(length, resp.size), profile.bitDepth)
                // Any negative result fails. Non-control steps must also match their length, while
                // control reads may return fewer bytes.
                if (sent < 0 || (!isControl && sent != length)) {
                    log.add("step ${bulkOpIndex / 8}: request %02x failed".format(request)); return false
                }
                run geometryObservation@{
                    val completeGeometry = geometryStages ?: return@geometryObservation
                    val geometry = completeGeometry.spec
                    // Only control request 0x0a reads of the signature or revision register are
                    // tracked.
                    if (!isControl || request != 0x0a) return@geometryObservation
                    var setup = index == geometry.signatureRegister
                    val geometryRegister = geometry.revisionRegister
                    if (!setup && geometryRegister != null && index == geometryRegister) {
                        setup = true
                    }
                    if (!setup) return@geometryObservation
                    if (sent != 2) {
                        log.add("step ${bulkOpIndex / 8}: camera identity/revision reply invalid ($sent bytes)")
                        return false
                    }
                    // The two reply bytes form a big-endian value.
                    val observed = ((resp[0].toInt() and 0xff) shl 8) or
                            (resp[1].toInt() and 0xff)
                    if (index == geometry.signatureRegister) {
                        // Once the required number of reads is reached, the reply is stored and
                        // must equal the expected signature.
                        completeGeometry.signatureReads++
                        if (completeGeometry.signatureReads >= geometry.reads)
                            completeGeometry.revision = observed
                        if (completeGeometry.signatureReads >= geometry.reads && observed != geometry.signature) {
                            log.add("step ${bulkOpIndex / 8}: camera identity/revision reply invalid ($sent bytes)")
                            return false
                        }
                    } else {
                        if (geometryRegister == null || index != geometryRegister) {
                            log.add("step ${bulkOpIndex / 8}: camera identity/revision reply invalid ($sent bytes)")
                            return false
                        }
                        // A revision read counts only after the signature has matched.
                        if (completeGeometry.revision != geometry.signature) {
                            log.add("step ${bulkOpIndex / 8}: camera identity/revision reply invalid ($sent bytes)")
                            return false
                        }
                        completeGeometry.revisionReads++
                        if (completeGeometry.revisionReads >= geometry.reads)
                            completeGeometry.geometryRevision = observed
                    }
                    if (completeGeometry.isComplete())
                        completeGeometry.geometryRevision?.let { rev ->
                            log.add("camera geometry revision %04x".format(rev))
                        }
                }
                // A 0x16 request must return exactly one byte, 0x08, in the shared buffer.
                if (isControl && request == 0x16 && !isAcknowledged(sent, resp)) {
                    log.add("step ${bulkOpIndex / 8}: key request returned an invalid acknowledgement ($sent bytes)")
                    return false
                }
            }
        }
        log.add("setup sent: ${bulkOpIndex / 8} transfers")
        return true
    }

    /**
     * Sends four vendor OUT requests with no data. The runCatching call sits before `&& ok`, so
     * each request is still attempted after an earlier one fails or throws.
     */
    fun resetRegisters(connection: ControlTransfer, resetTime: Int) {
        var ok = true
        for (triple in listOf(Triple(0x0b, 0, 0x100), Triple(0x26, 1, 0x3000), Triple(0x8b, 0, 0), Triple(0x88, 0, 0)))
            ok = runCatching {
                connection.transfer(0x40, triple.first,
                    triple.second, triple.third, null, 0, resetTime) == 0
            }.getOrDefault(false) && ok
    }

    /**
     * Sends a one-byte vendor IN request 0x0b with a 500 ms timeout. transferredBytes goes in the
     * value field and time in the index field, and the reply byte must be 0x08.
     */
    @JvmStatic
    fun probeAcknowledged(connection: UsbDeviceConnection, time: Int, transferredBytes: Int): Boolean {
        val res = ByteArray(1)
        return isAcknowledged(connection.controlTransfer(
            UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_VENDOR,
            0x0b, transferredBytes, time, res, 1, 500), res)
    }
}
