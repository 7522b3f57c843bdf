/*
 * Finds an attached USB camera with vendor id 41120 that has a matching profile and takes it from
 * open through setup to a running bulk stream. startStreaming drives the main path: it picks a
 * profile from profiles(), clamps the requested window, picks a recording, then opens and claims
 * the device and reads a five-byte FPGA version. It then replays the recorded startup through
 * replayStartup, optionally calls writeOffset, starts the sensor through startSensor and hands the
 * connection to BulkStreamer. Once the device is open, every failing return closes the connection.
 * The later failures also stop whichever sensor controller exists.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import capture.CaptureResult
import org.json.JSONObject

/**
 * The only state kept between calls is builtInProfiles, which is computed on first access and then
 * reused.
 */
object PlayerOneCamera {
    /**
     * Other code tells a built-in profile from a recorded one by identity (===), so this must keep
     * returning the same instances.
     */
    val builtInProfiles: List<TileConfig> by lazy { TileConfig.builtIn() }
    val defaultGainTable = intArrayOf(
        166, 166, 166, 164, 164, 164, 162, 162, 162, 160, 160, 158, 158, 158, 156, 156, 156,
        154, 154, 152, 152, 150, 150, 150, 148, 148, 146, 146, 144, 144, 144, 142, 142, 140, 140, 138, 138, 136,
        136, 134, 134, 132, 132, 130, 128, 128, 128,
    )

    /**
     * Checks the offset and bit depth against the product's limit, then sends the offset as a
     * little-endian 16-bit value in vendor control transfers. It returns null on success or an
     * error text. For 21297 a single transfer carries the two bytes twice; other products put the
     * write between request 176 writes of 1 and 0. Every command is sent even after one fails, so
     * the closing 176 write of 0 still goes out.
     */
    @JvmStatic
    fun writeOffset(connection: UsbDeviceConnection, productId: Int, offset: Int, bitDepth: Int, sensorBin: Boolean): String? {
        // A maxOffset of 0 marks a product without offset support, so it fails before any USB
        // traffic.
        if (PlayerOneCommands.maxOffset(productId) == 0) {
            return "offset protocol unavailable"
        }
        if (bitDepth != 8 && bitDepth != 16) {
            return "offset depth unavailable"
        }
        if (offset < 0 || offset > PlayerOneCommands.maxOffset(productId)) {
            return "offset outside the supported range"
        }
        require(PlayerOneCommands.maxOffset(productId) > 0 && offset >= 0 && offset <= PlayerOneCommands.maxOffset(productId))
        require(bitDepth == 8 || bitDepth == 16)
        var value = offset
        // 21297 takes a quarter of the value at 8 bits or with sensor binning
        if (productId == 21297 && (bitDepth == 8 || sensorBin)) {
            // Integer division, so for example offset 1003 at 8 bits is sent as 250.
            value /= 4
        }
        // Low byte first: 300 becomes the bytes 44 and 1; the range check keeps the value within
        // 16 bits.
        val bytes = byteArrayOf(value.toByte(), (value ushr 8).toByte())
        val commands = if (productId == 21297) {
            listOf(SensorTransfer(177, bytes + bytes, 0, 64))
        } else {
            val index = if (productId == 17025) 12340 else 12289
            val offsetIndex = if (productId == 17025) 13760 else 12508
            // Other models put the offset write between request 176 writes of 1 and 0 on a model-specific
            // index, and 17025 uses its own indices.
            listOf(SensorTransfer(176, 1, index), SensorTransfer(177, bytes, 0, offsetIndex), SensorTransfer(176, 0, index))
        }
        var error: String? = null
        for (command in commands) {
            val written = runCatching {
                val data = command.payload
                // Request type 64 is a vendor host-to-device request under the USB standard, with
                // a 500 ms timeout; an empty payload goes as a null buffer, and a thrown exception
                // counts as -1 bytes written.
                connection.controlTransfer(64, command.request, command.value, command.index, if (data.isEmpty()) null else data, data.size, 500)
            }.getOrDefault(-1)
            // Only the first failure is reported; later commands still run.
            if (written != command.payload.size && error == null) {
                error = "offset write failed"
            }
        }
        return error
    }

    /**
     * Bin 1 is always listed. Bins 2 to 4 are added when the profile gives an 8-bit, unwindowed,
     * unsummed, non-sensor-binned recording for them. A product with no profile gets only [1].
     */
    fun supportedBins(productId: Int): List<Int> {
        val profile = profiles().find { it.productId == productId } ?: return listOf(1)
        return listOf(1) + (1..4).filter { it > 1 && profile.recording(it, 8, false, false, false) != null }
    }

    /**
     * Keys must parse as integers and both key and count must be positive; anything else is
     * skipped. Insertion order follows the object's key order, so {"4": 3, "x": 2, "8": 0} gives
     * {4=3}. A null object gives an empty map.
     */
    fun parseBlocks(json: JSONObject?): Map<Int, Int> {
        if (json == null) {
            return emptyMap()
        }
        val map = LinkedHashMap<Int, Int>()
        for (key in json.keys()) {
            val size = key.toIntOrNull() ?: continue
            val count = json.optInt(key, 0)
            if (size > 0 && count > 0) {
                map[size] = count
            }
        }
        return map
    }

    /**
     * 16 bits is offered only when the profile carries a raw16Recording; an unknown product gets
     * [8].
     */
    fun supportedBitDepths(productId: Int): List<Int> {
        val profile = profiles().find { it.productId == productId } ?: return listOf(8)
        if (profile.raw16Recording != null) {
            return listOf(8, 16)
        }
        return listOf(8)
    }

    /**
     * Euclid's algorithm, run as a loop because of tailrec: gcd(12, 18) → gcd(18, 12) → gcd(12, 6)
     * → gcd(6, 0) = 6.
     */
    tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    /**
     * Products 17025, 21297 and 22608 need at least 10 µs, others at least 1 µs. The upper bound
     * is maxExposureUs, so a profile for which that returns 0 rejects every exposure.
     */
    @JvmStatic
    fun isExposureSupported(profile: TileConfig, exposureUs: Long): Boolean {
        val productId = profile.productId
        val minimum = if (productId != 17025 && productId != 21297 && productId != 22608) null else 10L
        return exposureUs >= (minimum ?: 1L) && exposureUs <= maxExposureUs(profile)
    }

    /**
     * Returns the longest exposure in µs, with 0 meaning none is supported.
     */
    fun maxExposureUs(profile: TileConfig): Long {
        // Built-in profiles of these three products get a fixed 7,200,000,000 µs (two hours); a
        // profile with the same id that is a different instance takes the computed path below.
        if (listOf(17025, 21297, 22608).contains(profile.productId) && builtInProfiles.any { it === profile }) {
            return 7200000000L
        }
        val recording = profile.baseRecording
        val maxShutter = recording.maxValueForParam(10)
        val maxFrameLength = recording.maxValueForParam(11)
        var limit = if (maxFrameLength > 0L) {
            // Frame-length bound: (maxFrameLength − heightPad·alignY)·baseScale, e.g. (4000 −
            // 2·8)·10.0 = 39840.
            minOf(Long.MAX_VALUE, ((maxFrameLength - profile.heightPad * profile.alignY) * profile.baseScale).toLong())
        } else {
            Long.MAX_VALUE
        }
        if (maxShutter > 0L) {
            // The shutter bound is maxShutter times pixelTimeUs; the smaller of the two bounds
            // wins, and a value of 0 or less for either parameter leaves that bound out.
            limit = minOf(limit, (maxShutter * profile.pixelTimeUs).toLong())
        }
        // With neither parameter bounded the result falls to 0, which the check below turns into
        // "unsupported".
        if (limit == Long.MAX_VALUE) {
            limit = 0L
        }
        val replayMax = profile.replayMaxExposureUs
        val longFrom = profile.longExposureThreshold
        // Both the computed limit and replayMax must be positive, and a positive longFrom caps the
        // result just below it. Example: limit 39840, replayMax 1,000,000, longFrom 20000 gives
        // 19999.
        if (limit > 0L && replayMax > 0L) {
            return minOf(limit, minOf(replayMax, if (longFrom > 0L) longFrom - 1L else Long.MAX_VALUE))
        }
        return 0L
    }

    /**
     * Returns a CaptureResult whose stream is null on every failure, with a status text and, after
     * the window is computed, its width and height. log collects readable steps along the way.
     * isCancelled is polled at the start, after the FPGA read, when no stream comes up, and inside
     * the restart and trigger callbacks.
     */
    fun startStreaming(
        activity: MainActivity,
        exposureUs: Long,
        gain: Int,
        bin: Int,
        bitDepth: Int,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        readoutSpeed: Int,
        usbBandwidth: Int,
        summedBin: Boolean,
        log: ArrayList<String>,
        hardwareBin: Boolean,
        deviceId: Int?,
        offset: Int?,
        isCancelled: () -> Boolean,
    ): CaptureResult<PlayerOneStream> {
        if (isCancelled()) {
            return CaptureResult(null, "cancelled", 0, 0)
        }
        // "usb" is the value of Context.USB_SERVICE.
        val manager = activity.getSystemService("usb") as? UsbManager
            ?: return CaptureResult(null, "no USB service", 0, 0)
        var profile: TileConfig? = null
        // The lambda sets profile for each candidate with the vendor id, so after a match it holds
        // that device's profile; with no match it ends null. The first match in the manager's map
        // order is taken.
        val device = manager.deviceList.values.firstOrNull { candidate ->
            if (deviceId != null && candidate.deviceId != deviceId) {
                return@firstOrNull false
            }
            // 41120 is Player One's USB vendor id
            if (candidate.vendorId != 41120) {
                return@firstOrNull false
            }
            profile = profiles().find { it.productId == candidate.productId }
            profile != null
        }
        // Copied to a val because a var captured by the lambda above can't be smart-cast.
        val cameraProfile = profile
        if (device == null || cameraProfile == null) {
            log.add("no Player One camera with a recorded setup attached")
            return CaptureResult(null, "no camera", 0, 0)
        }
        val productId = cameraProfile.productId
        val model = cameraProfile.model
        // Rejected here, before the device is opened, against per-product limits: 1000, 1500 and
        // 250.
        if (offset != null && (productId == 17025 || productId == 21297 || productId == 22608)) {
            val maxOffset = when (productId) {
                17025 -> 1000
                21297 -> 1500
                22608 -> 250
                else -> 0
            }
            if (offset < 0 || offset > maxOffset) {
                return CaptureResult(null, "offset outside the supported range", 0, 0)
            }
        }
        val fullWidth = cameraProfile.outputWidth(bin)
        // A width of 0 or less means full width; the result is rounded down to a multiple of 4 and
        // the height to a multiple of 2, so 1923×1081 becomes 1920×1080.
        val outputWidth = (if (width > 0) minOf(width, fullWidth) else fullWidth) / 4 * 4
        val fullHeight = cameraProfile.outputHeight(bin)
        val outputHeight = (if (height > 0) minOf(height, fullHeight) else fullHeight) / 2 * 2
        // Windowed whenever either size ends up below full, which includes a full width that isn't
        // a multiple of 4.
        val windowed = outputWidth != cameraProfile.outputWidth(bin) || outputHeight != cameraProfile.outputHeight(bin)
        val maxX = (cameraProfile.outputWidth(bin) - outputWidth).coerceAtLeast(0)
        val maxY = (cameraProfile.outputHeight(bin) - outputHeight).coerceAtLeast(0)
        // A negative x or y leaves the origin null; otherwise it is clamped, so with full width
        // 3840, width 1920 and x 3000, windowX becomes 1920.
        val windowX = if (windowed && x >= 0) x.coerceIn(0, maxX) else null
        val windowY = if (windowed && y >= 0) y.coerceIn(0, maxY) else null
        // Sensor binning is used only when hardware binning is requested at bin 2, full frame,
        // unsummed, with a sensor-bin recording for the chosen depth.
        val sensorBin = hardwareBin && bin == 2 && (bitDepth == 8 || bitDepth == 16) && !windowed && !summedBin &&
            (if (bitDepth == 16) cameraProfile.sensorBin16Recording else cameraProfile.sensorBin8Recording) != null
        if (hardwareBin && !sensorBin) {
            log.add("$model has no hardware-bin recording for ${outputWidth}x$outputHeight at bin $bin; using the bridge's bin")
        }
        val recording = cameraProfile.recording(bin, bitDepth, windowed, summedBin, sensorBin)
        if (recording == null) {
            log.add("$model has no $bitDepth-bit recording for ${outputWidth}x$outputHeight at bin $bin")
            return CaptureResult(null, "no binned recording", outputWidth, outputHeight)
        }
        val saturnBuiltIn = productId == 21297 && builtInProfiles.any { it === cameraProfile }
        // The exposure is checked before asking for permission or opening the device, so a bad
        // request costs no USB traffic.
        if (!isExposureSupported(cameraProfile, exposureUs)) {
            log.add("requested exposure is outside the supported replay range")
            return CaptureResult(null, "unsupported exposure", outputWidth, outputHeight)
        }
        log.add("$model, ${outputWidth}x$outputHeight at bin $bin, $bitDepth-bit")
        if (!manager.hasPermission(device)) {
            log.add("no USB permission for ${device.deviceName}")
            return CaptureResult(null, "no permission", outputWidth, outputHeight)
        }
        val connection = manager.openDevice(device)
            ?: return CaptureResult(null, "cannot open", outputWidth, outputHeight)
        var claimed = 0
        // force = true lets claimInterface detach a kernel driver. A failed claim is only counted,
        // and setup stops only when none succeeds.
        for (index in 0 until device.interfaceCount) {
            if (connection.claimInterface(device.getInterface(index), true)) {
                claimed++
            }
        }
        log.add("${device.interfaceCount} interface(s), claimed $claimed")
        if (claimed == 0) {
            connection.close()
            return CaptureResult(null, "cannot claim", outputWidth, outputHeight)
        }
        val versionBytes = ByteArray(5)
        // Request type 192 is a vendor device-to-host read of five bytes; an exception or a short
        // read leaves fpga null.
        val read = runCatching { connection.controlTransfer(192, 194, 0, 43, versionBytes, 5, 500) }.getOrDefault(-1)
        val fpga = if (read != 5) {
            null
        } else {
            // The last three bytes form a little-endian 24-bit build number: bytes 0x10, 0x27,
            // 0x00 give 10000.
            FpgaVersion(
                versionBytes[0].toInt() and 0xff,
                versionBytes[1].toInt() and 0xff,
                (versionBytes[2].toInt() and 0xff) or ((versionBytes[3].toInt() and 0xff) shl 8) or
                    ((versionBytes[4].toInt() and 0xff) shl 16),
            )
        }
        log.add(
            if (fpga == null) {
                "FPGA firmware unavailable (incomplete read)"
            } else {
                "FPGA revision ${fpga.revision}, version ${fpga.version}, build ${fpga.build}"
            }
        )
        if (isCancelled()) {
            connection.close()
            return CaptureResult(null, "cancelled", outputWidth, outputHeight)
        }
        // The returned pair's first value is the interface index and its second the endpoint, as
        // the log line below uses them.
        val bulkIn = BulkStreamer.findInputEndpoint(device)
        if (bulkIn == null) {
            log.add("no bulk IN endpoint")
            connection.close()
            return CaptureResult(null, "no endpoint", outputWidth, outputHeight)
        }
        val endpoint = bulkIn.second
        val sonyBuiltIn = listOf(17025, 22608).contains(productId) && builtInProfiles.any { it === cameraProfile }
        // Exposures from this length on are started as timed exposures
        val timedFromUs: Long? = when {
            sonyBuiltIn -> 1000000L
            // On the built-in 21297 the threshold rises to 2 s when the FPGA revision is 29 or
            // lower; with no FPGA read it stays at 1 s. Other profiles get null and never run
            // timed.
            saturnBuiltIn -> {
                var threshold = 1000000L
                if (fpga != null) {
                    val revision = fpga.revision
                    require(revision >= 0 && revision < 256)
                    if (revision <= 29) {
                        threshold = 2000000L
                    }
                }
                threshold
            }
            else -> null
        }
        val timed = timedFromUs != null && exposureUs >= timedFromUs
        // Under the USB standard, 512 bytes is the high-speed bulk packet size and 1024 the
        // SuperSpeed one. Any other size leaves it null, and usb3 below then defaults to true.
        val highSpeed: Boolean? = when (endpoint.maxPacketSize) {
            512 -> false
            1024 -> true
            else -> null
        }
        // && binds tighter than ||, so a timed start needs a known FPGA and packet size and may
        // not combine the built-in 21297 with sensor binning.
        if (timed && (fpga == null || highSpeed == null || saturnBuiltIn && sensorBin)) {
            connection.close()
            return CaptureResult(null, "timed exposure metadata unavailable", outputWidth, outputHeight)
        }
        // The revision reaches StreamConfig only for these products and only when both the packet
        // size and the FPGA read are known.
        val fpgaRevision = if ((saturnBuiltIn || listOf(22608, 17025).contains(productId)) && highSpeed != null && fpga != null) {
            fpga.revision
        } else {
            null
        }
        val usb3 = highSpeed ?: true
        val summed = summedBin && bin > 1
        val settings = StreamConfig(
            cameraProfile, exposureUs, gain, bin, bitDepth, outputWidth, outputHeight, windowX, windowY,
            readoutSpeed, usbBandwidth, sensorBin, fpgaRevision, usb3, summed,
        )
        // A SaturnSensor exists only for the built-in 21297, and a SonySensorController for 17025
        // or 22608 whether built-in or recorded. The timed wrappers exist only when the exposure
        // is timed.
        val saturn = if (saturnBuiltIn) {
            SaturnSensor(settings, exposureUs, ControlTransferCall(connection, 0))
        } else {
            null
        }
        val saturnTimed = if (saturn != null && timed) saturn else null
        val sony = if (listOf(17025, 22608).contains(productId)) {
            SonySensorController(ControlTransferCall(connection, 0))
        } else {
            null
        }
        val sonyTimed = if (sonyBuiltIn && timed && sony != null) {
            SonyTimedExposure(cameraProfile.productId, settings, exposureUs, sony, ControlTransferCall(connection, 0))
        } else {
            null
        }
        // For the SonySensorController, whichever of the standard sequence or the variant with an
        // extra command at position 2 matches the recording's tail is used. When neither matches,
        // startup is null and replayStartup fails.
        val startup: List<InitCommand>? = if (saturn != null) {
            SaturnSensor.initCommands as List<InitCommand>
        } else if (sony != null) {
            val standard = SonySensorController.initSequence as List<InitCommand>
            val variant = listOf(standard[0], standard[1], InitCommand(192, 168, 0, 0, 8), standard[2])
            if (recording.isValidTail(standard, null)) {
                standard
            } else if (recording.isValidTail(variant, null)) {
                variant
            } else {
                null
            }
        } else {
            null
        }
        val binNote = if (sensorBin) "sensor bin; " else ""
        log.add(
            binNote + "frame length ${settings.bufferWidth}, shutter ${settings.bufferCount}, ${settings.frameCount} ticks, line " +
                "${settings.exposureStep / 20.0} us, conversion gain ${settings.tier}, fine ${settings.nativeLevel}"
        )
        // A setup failure stops whichever controller exists before the connection is closed.
        val setupError = replayStartup(sony, startup, recording, connection, settings, log)
        if (setupError != null) {
            log.add(setupError)
            if (saturn != null) {
                saturn.stop()
            } else if (sony != null) {
                sony.stop()
            }
            connection.close()
            return CaptureResult(null, "setup failed", outputWidth, outputHeight)
        }
        // The offset goes in after the startup replay and before the sensor starts; onRestart
        // repeats the same order.
        if (offset != null && (productId == 17025 || productId == 21297 || productId == 22608)) {
            val offsetError = writeOffset(connection, productId, offset, bitDepth, sensorBin)
            if (offsetError != null) {
                log.add(offsetError)
                if (saturn != null) {
                    saturn.stop()
                } else if (sony != null) {
                    sony.stop()
                }
                connection.close()
                return CaptureResult(null, "offset failed", outputWidth, outputHeight)
            }
        }
        log.add(String.format("bulk IN 0x%02x on interface %d, max packet %d", endpoint.address, bulkIn.first, endpoint.maxPacketSize))
        // Clears a halt on the bulk IN endpoint
        connection.controlTransfer(2, 1, 0, endpoint.address, null, 0, 500)
        // Without a controller nothing is started here, and the stream begins once the endpoint is
        // cleared.
        if (saturn != null || sony != null) {
            log.add(model + if (timed) " timed start" else " continuous start")
            val startError = startSensor(saturnTimed, sonyTimed, saturn, sony)
            if (startError != null) {
                log.add(startError)
                connection.close()
                return CaptureResult(null, "sensor start failed", outputWidth, outputHeight)
            }
        }
        // Bytes per pixel times pixels plus 16: for example 16-bit 1920×1080 gives 2·2,073,600 +
        // 16 = 4,147,216.
        val frameBytes = bitDepth / 8 * (outputWidth * outputHeight) + 16
        val onStop = {
            if (saturn != null) {
                saturn.stop()
            } else if (sony != null) {
                sony.stop()
            }
            connection.close()
        }
        // && short-circuits, so a restart stops at the first failing step and returns false.
        val onRestart = {
            !isCancelled() &&
                replayStartup(sony, startup, recording, connection, settings, log) == null &&
                (offset == null || writeOffset(connection, cameraProfile.productId, offset, bitDepth, sensorBin) == null) &&
                startSensor(saturnTimed, sonyTimed, saturn, sony) == null
        }
        // The trigger passes null for the plain controllers, so only the timed start path can run
        // from it.
        val trigger = if (saturnTimed == null && sonyTimed == null) {
            null
        } else {
            { !isCancelled() && startSensor(saturnTimed, sonyTimed, null, null) == null }
        }
        val stream = BulkStreamer.startStream(
            connection, endpoint, frameBytes, log, onStop, onRestart, IntArray(0), null, false,
            PlayerOneFrame::isValid, trigger, 0L,
        )
        // No stream means setup succeeded but streaming did not start; the status tells a
        // cancellation from a missing frame.
        if (stream == null) {
            if (saturn != null) {
                saturn.stop()
            } else if (sony != null) {
                sony.stop()
            }
            connection.close()
            val status = if (isCancelled()) "cancelled" else "no frames"
            return CaptureResult(null, status, outputWidth, outputHeight)
        }
        Log.i("PlanItPOA", "player one streaming: " + log.joinToString("; "))
        // The open connection now belongs to the returned PlayerOneStream.
        val playerOneStream = PlayerOneStream(connection, device, stream, recording, cameraProfile, settings, timedFromUs)
        return CaptureResult(playerOneStream, "streaming", outputWidth, outputHeight)
    }

    /**
     * Runs the recording from step 0 through steps − 1 when there is no startup list. When the
     * list matches the recording's tail it runs up to step steps − size − 1 instead; for 40 steps
     * and 4 startup commands that is steps 0 to 35. A SonySensorController without a startup list,
     * or a startup list that doesn't match the tail, returns "recorded startup commands differ".
     */
    fun replayStartup(
        sony: SonySensorController?,
        startup: List<InitCommand>?,
        recording: CommandScript,
        connection: UsbDeviceConnection,
        settings: StreamConfig,
        log: ArrayList<String>,
    ): String? {
        val steps = recording.stepCount
        if (sony == null || startup != null) {
            val skipped = startup?.size ?: 0
            val stepOffset = steps - skipped
            val progress = { step: Int, message: String -> log.add("${step + stepOffset}: $message") }
            if (startup == null) {
                return recording.execute(
                    ControlSender(connection, 4), MethodCallDispatcher(settings, 10), 0, steps - 1,
                    { _: Int -> }, MethodCallDispatcher(settings, 9),
                )
            }
            if (recording.isValidTail(startup, null)) {
                val last = steps - startup.size - 1
                return recording.execute(
                    ControlSender(connection, 4), MethodCallDispatcher(settings, 10), 0, last,
                    { _: Int -> }, MethodCallDispatcher(settings, 9),
                )
            }
        }
        return "recorded startup commands differ"
    }

    /**
     * The timed Saturn path comes first, then the plain start, then the timed Sony path. A timed
     * path stops the sensor and requires every command to succeed, since check throws into the
     * catch. Without any controller it returns null, which callers treat as success.
     */
    fun startSensor(saturnTimed: SaturnSensor?, sonyTimed: SonyTimedExposure?, saturn: SaturnSensor?, sony: SonySensorController?): String? {
        if (saturnTimed != null) {
            val stopError = saturnTimed.stop()
            if (stopError != null) {
                return stopError
            }
            try {
                for (command in PlayerOneCommands.saturnTimedCommands(saturnTimed.host)) {
                    check(saturnTimed.send(command))
                }
            } catch (e: Exception) {
                // After a failure a cleanup transfer and a stop are sent, and their results are
                // ignored.
                saturnTimed.send(SensorTransfer(192, 0, 1))
                saturnTimed.stop()
                return "Saturn sensor setup failed"
            }
            return saturnTimed.start()
        }
        if (sonyTimed == null) {
            if (saturn != null) {
                return saturn.start()
            }
            return sony?.start()
        }
        val transfer = sonyTimed.transfer
        val productId = sonyTimed.productId
        val sensor = sonyTimed.sensor
        val stopError = sensor.stop()
        if (stopError != null) {
            return stopError
        }
        try {
            for (command in PlayerOneCommands.sonyTimedCommands(productId, sonyTimed.settings)) {
                val data = command.payload
                // The transfer must report exactly the payload size, or check throws and the catch
                // below runs.
                check(transfer(64, command.request, command.value, command.index, if (data.isEmpty()) null else data, 500) == command.payload.size)
            }
        } catch (e: Exception) {
            // Writes 0 with request 176 on the same per-product index that writeOffset uses,
            // ignoring any failure.
            val index = if (productId == 17025) 12340 else 12289
            runCatching { transfer(64, 176, 0, index, null, 500) }
            sensor.stop()
            // Catching Exception clears the interrupt, so the flag is set again for the calling
            // thread.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return "Sony timed setup failed"
        }
        return sensor.start()
    }

    /**
     * Nothing is cached: each call reads the catalogue again and builds new TileConfig objects. A
     * built-in profile is dropped when catalogue tables exist for its product under vendor 41120,
     * and built-ins come first in the result, so find() prefers them.
     */
    fun profiles(): List<TileConfig> {
        val recordedProducts = CatalogueTables.byDevice.keys.filter { it.first == 41120 }.map { it.second }.toSet()
        val builtIn = builtInProfiles.filter { !recordedProducts.contains(it.productId) }
        val builtInProducts = builtIn.map { it.productId }.toSet()
        val recorded = ArrayList<TileConfig>()
        for (record in CatalogueTables.tablesForModelId(41120)) {
            // Keeps each product id coming from a single source.
            if (builtInProducts.contains(record.optInt("product"))) {
                continue
            }
            val sensor = record.optJSONObject("sensor") ?: continue
            val spec = record.optJSONObject("spec") ?: continue
            val binRecordings = LinkedHashMap<Int, CommandScript>()
            var bin1Recording: CommandScript? = null
            var windowRecording: CommandScript? = null
            var raw16Recording: CommandScript? = null
            var sensorBinRecording: CommandScript? = null
            for ((key, recording) in CatalogueTables.parseTables(record)) {
                val (bin, bits, sensorBinned) = key
                // Keep recordings whose command ids all lie in this set
                if (listOf(1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24)
                        .containsAll(recording.distinctNonZeroValues())
                ) {
                    // The first matching branch wins: a 16-bit recording at bin 1 or below is
                    // raw16 even when sensor-binned, and a negative bin is the windowed recording.
                    // Other bins, 0 included, are keyed by bin number, and a later recording for
                    // the same slot replaces the earlier one.
                    when {
                        bits == 16 && bin <= 1 -> raw16Recording = recording
                        sensorBinned && bin <= 1 -> sensorBinRecording = recording
                        bin == 1 -> bin1Recording = recording
                        bin < 0 -> windowRecording = recording
                        else -> binRecordings[bin] = recording
                    }
                }
            }
            // A record needs a bin-1 recording, a positive sensor size and a positive line_us, or
            // it is skipped.
            if (bin1Recording == null || sensor.optInt("width") <= 0 || sensor.optInt("height") <= 0 ||
                spec.optDouble("line_us", 0.0) <= 0.0
            ) {
                continue
            }
            val readouts = LinkedHashMap<Int, Pair<Int, Int>>()
            val tables = record.optJSONArray("tables")
            if (tables != null) {
                for (index in 0 until tables.length()) {
                    val table = tables.optJSONObject(index)
                    // Readout sizes come only from unwindowed 8-bit tables, keyed by bin with 1 as
                    // the default; a later table for the same bin overwrites.
                    if (table != null && !table.optBoolean("windowed") && table.optInt("bits", 8) == 8) {
                        val readoutWidth = table.optInt("readoutW")
                        val readoutHeight = table.optInt("readoutH")
                        if (readoutWidth > 0 && readoutHeight > 0) {
                            readouts[table.optInt("bin", 1)] = Pair(readoutWidth, readoutHeight)
                        }
                    }
                }
            }
            val live = record.optJSONObject("live")
            val liveRecording = if (live != null) {
                // A missing field, or an exception from the constructor, leaves the live recording
                // null.
                runCatching {
                    val packed = live.getString("packed")
                    val payloads = live.getString("payloads")
                    val steps = live.getInt("steps")
                    CommandScript(steps, -1, packed, payloads, -1)
                }.getOrNull()
            } else {
                null
            }
            // tick_us falls back to 6.4 when it is missing or not positive.
            val tickUs = spec.optDouble("tick_us", 6.4).takeIf { it > 0.0 } ?: 6.4
            val widthBlock = spec.optInt("width_block", 1).coerceAtLeast(1)
            val heightBlock = spec.optInt("height_block", 1).coerceAtLeast(1)
            // With no live object this is 0, which hasRecordedLimit reads as no limit.
            val maxExposureUs = live?.optLong("maxExposureUs", 0L) ?: 0L
            val lowGainArray = spec.optJSONArray("low_gain_values")
            val lowGainValues = if (lowGainArray != null) {
                IntArray(lowGainArray.length()) { lowGainArray.optInt(it) }
            } else {
                IntArray(0)
            }
            val minimumShutter = spec.optInt("minimum_shutter", 2).coerceAtLeast(1)
            // high_base falls back to hcg_gain and then to 0. gain_model counts only when it is
            // exactly "sony_curve". replay_max_exposure_us defaults to Long.MAX_VALUE, leaving
            // maxExposureUs bounded by the computed limit and long_from_us.
            recorded.add(
                TileConfig(
                    record.optInt("product"),
                    record.optString("model"),
                    sensor.optInt("width"),
                    sensor.optInt("height"),
                    spec.optInt("frame_margin"),
                    spec.optDouble("line_us", 0.0),
                    spec.optDouble("line_bias", 0.0),
                    tickUs,
                    widthBlock,
                    heightBlock,
                    readouts,
                    spec.optInt("shutter_lines", 1),
                    minimumShutter,
                    spec.optInt("hcg_gain", Int.MAX_VALUE),
                    spec.optInt("high_gain", Int.MAX_VALUE),
                    spec.optInt("low_base", 0),
                    spec.optInt("high_base", spec.optInt("hcg_gain", 0)),
                    spec.optString("gain_model") == "sony_curve",
                    spec.optInt("gain_divisor", 1),
                    bin1Recording,
                    windowRecording,
                    binRecordings,
                    spec.optInt("bin_base", 0),
                    lowGainValues,
                    liveRecording,
                    maxExposureUs,
                    null,
                    spec.optLong("long_from_us", 0L),
                    spec.optInt("long_frame_length", 0),
                    spec.optInt("long_shutter", 2),
                    spec.optLong("replay_max_exposure_us", Long.MAX_VALUE),
                    0,
                    null,
                    null,
                    raw16Recording,
                    null,
                    null,
                    null,
                    sensorBinRecording,
                    spec.optInt("row_div", 2),
                    spec.optInt("row_plus", 0),
                    spec.optInt("row_block", 1),
                    spec.optInt("col_div", 2),
                    spec.optInt("col_plus", 0),
                    spec.optInt("col_block", 1),
                    parseBlocks(spec.optJSONObject("col_blocks")),
                    parseBlocks(spec.optJSONObject("row_blocks")),
                    spec.optInt("window_margin", 0),
                    spec.optDouble("window_line_us", 0.0),
                    spec.optDouble("binned_line_us", 0.0),
                    spec.optDouble("raw16_line_us", 0.0),
                    spec.optInt("output_width_block", 0),
                    // The thresholds and the rolling tables keep their empty defaults.
                    1 shl 29,
                    (1 shl 6) or (1 shl 7),
                )
            )
        }
        return builtIn + recorded
    }

    /**
     * An unknown product, or a profile whose maxLiveExposure is not positive, gives false.
     */
    fun hasRecordedLimit(productId: Int): Boolean =
        (profiles().find { it.productId == productId }?.maxLiveExposure ?: 0L) > 0L
}
