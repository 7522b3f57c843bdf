/*
 * Starts a camera preview for a method-channel call and returns a report map whose "stage" entry
 * says how far the start got. It stops any running preview, reads the capture settings with
 * defaults and picks a USB camera, then opens that camera through one of six driver branches. Each
 * branch sets the frame stream, sensor size and binning, and installs stop, live-exposure and
 * temperature helpers on the bridge. The shared code after the branches works out the phone-side
 * cutting, colour handling, output size and header size, and builds the preview state. Under the
 * bridge's previewGeneration lock, it publishes that state and starts a worker thread only if the
 * cancellation check still passes.
 */
package com.solriza.planitearth

import capture.CaptureResult
import capture.RowWindow
import io.flutter.plugin.common.MethodCall
import processing.MonochromeFrameProcessor
import java.nio.ByteBuffer

/**
 * Each instance handles one start request; the token goes to ValueChangeCheck, whose result serves
 * as the cancellation flag throughout the start.
 */
class CameraStartTask(
    val bridge: AstroCameraBridge,
    val call: MethodCall,
    val token: Long,
) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> {
        val check = ValueChangeCheck(bridge, token)
        // The lambda calls the check again on each use, so cancellation can be polled several
        // times and handed to the drivers that accept it.
        val cancelled = { check() as Boolean }
        // The running preview is stopped first; if the start is already cancelled, the task
        // returns only a "cancelled" stage, with no log, sizes or camera access.
        bridge.stopPreview()
        if (cancelled()) {
            return mapOf("stage" to "cancelled")
        }
        // Defaults used when an argument is missing are 10,000 µs exposure, gain 100, offset 30
        // and bin 1.
        val exposureUs = call.argument<Number>("exposureUs")?.toLong() ?: 10_000L
        val gain = call.argument<Number>("gain")?.toInt() ?: 100
        val offset = call.argument<Number>("offset")?.toInt() ?: 30
        val bin = call.argument<Number>("bin")?.toInt() ?: 1
        val formatCode = call.argument<Number>("format")?.toInt() ?: 0
        // An unknown format code falls back to RAW8, and only RAW16 gives 16 bits per pixel; every
        // other format is captured at 8 bits.
        val captureFormat = PixelFormat.entries.firstOrNull { it.code == formatCode }
            ?: PixelFormat.RAW8
        val bitsPerPixel = if (captureFormat == PixelFormat.RAW16) 16 else 8
        // A width or height of 0 and a start of -1 mean the value was not given; the branches then
        // use the full sensor or a centred window.
        val requestedWidth = call.argument<Number>("width")?.toInt() ?: 0
        val requestedHeight = call.argument<Number>("height")?.toInt() ?: 0
        val requestedLeft = call.argument<Number>("startX")?.toInt() ?: -1
        // This is a var because the ToupTek branch replaces it with the start row of its computed
        // row window.
        var requestedTop = call.argument<Number>("startY")?.toInt() ?: -1
        val bandwidth = call.argument<Number>("bandwidth")?.toInt() ?: 100
        // The frameLimit argument reaches some drivers directly; the host applies it only for QHY,
        // ToupTek or hostFrameLimit cameras.
        val dropFrames = call.argument<Number>("frameLimit")?.toInt() ?: 0
        val swBin = call.argument<Boolean>("monoBin") ?: false
        val hdrBin = call.argument<Boolean>("hardwareBin") ?: false

        // The camera is closed only after all arguments are read, so the call's own values drive
        // the reopen.
        bridge.closeCamera()

        val log = ArrayList<String>()
        // The report holds the same list object as log, so every later "log +=" also shows up in
        // the returned report.
        val report = mutableMapOf<String, Any?>("stage" to "none", "log" to log)
        val cameras = bridge.findCameras()

        val selectedUsbId = call.argument<Number>("usbDeviceId")?.toInt()
        // Despite its name, zwoDevice can hold a camera from any of the supported vendors.
        val zwoDevice = if (selectedUsbId != null) {
            // A camera that re-enumerated gets a new USB id; find it again by its identity.
            cameras.firstOrNull { it.deviceId == selectedUsbId } ?: bridge.lastSelection
                ?.takeIf { it.first == selectedUsbId }
                ?.second
                ?.let { previous ->
                    cameras.filter {
                        // A reconnected camera matches on vendor and product, and on serial only
                        // when the earlier selection recorded one; singleOrNull gives null if more
                        // than one camera matches.
                        val identity = AstroCameraBridge.cameraInfo(it)
                        identity.vendor == previous.vendor &&
                            identity.product == previous.product &&
                            (previous.serial == null || identity.serial == previous.serial)
                    }.singleOrNull()
                }
                ?.also {
                    log += "selected camera reconnected as USB ${it.deviceId}"
                }
        } else {
            // Without an explicit device: parameter programs, ToupTek, QHY, Player One, then ZWO.
            cameras.firstOrNull { ParameterProgramRegistry.findProgram(it.vendorId, it.productId) != null }
                ?: cameras.firstOrNull { ToupTekCamera.isDrivable(it) }
                ?: cameras.firstOrNull { QhyCameras.isDrivable(it) || QhyCameras.isCatalogued(it) }
                ?: cameras.firstOrNull { it.vendorId == 41120 }
                ?: cameras.firstOrNull {
                    (it.vendorId == 963 && it.productId == 25098) ||
                        (it.vendorId == 963 && DeviceRegistry.hasProfile(it.productId))
                }
        }
        // With no matching device, the task returns a "no camera" stage, and the log says the
        // camera is not attached.
        if (zwoDevice == null) {
            log += "selected USB camera is not attached"
            report["stage"] = "no camera"
            return report
        }

        // The entry stays keyed by the id the caller asked for. For example, a request for id 5
        // that found the camera again as id 9 still stores 5, so the next call with 5 can match by
        // identity again.
        bridge.lastSelection = (selectedUsbId ?: zwoDevice.deviceId) to AstroCameraBridge.cameraInfo(zwoDevice)
        val selectedPlayerOne = zwoDevice.vendorId == 41120
        val selectedQhy = QhyCameras.isDrivable(zwoDevice) || QhyCameras.isCatalogued(zwoDevice)
        val selectedToupTek = ToupTekCamera.isDrivable(zwoDevice)
        val selectedAsi120Mini = zwoDevice.vendorId == 963 && zwoDevice.productId == 25098
        val cameraProgram = ParameterProgramRegistry.findProgram(zwoDevice.vendorId, zwoDevice.productId)

        // Kotlin's definite-assignment rule makes each driver branch assign every one of these
        // values exactly once.
        val hardwareBin: Int
        val hostFrameLimit: Boolean
        val converter: ((ByteBuffer) -> ByteBuffer)?
        val cameraModel: CameraModel?
        var profile: CameraModel?
        var monoOutput: Boolean
        val frameStream: FrameStream?
        val sensorBits: Int
        var sensorHeight: Int
        var sensorWidth: Int

        // The branch order matches the automatic selection order above, so a device that fits
        // several drivers always gets the one listed first.
        if (cameraProgram != null) {
            val result: Outcome = AsiSdk.startProgram(
                bridge.activity,
                zwoDevice,
                cameraProgram,
                requestedWidth,
                requestedHeight,
                bitsPerPixel,
                bin,
                hdrBin,
                swBin,
                exposureUs,
                gain,
                call.argument<Number>("offset")?.toInt() ?: cameraProgram.capabilities.getInt("initialOffset"),
                bandwidth,
                dropFrames,
                requestedLeft,
                requestedTop,
                log,
                cancelled,
            )
            report["stage"] = result.stage
            val session = result.session
            frameStream = session?.handler
            // The stop callback is installed even when no session came back; the shared code below
            // clears it if there is no frame stream.
            bridge.stopCallback = DetectionCallback(result, 1)
            bridge.applyLive = session?.let { LiveExposureApplier(it, 3) }
            bridge.liveControl = session?.let { TemperatureReader(it, 3) }
            // Frames from the program path go through the session listener's bin step, and the
            // listener's output size replaces the requested size.
            converter = if (session != null) session.listener::bin else null
            sensorWidth = session?.listener?.outputWidth ?: requestedWidth
            sensorHeight = session?.listener?.outputHeight ?: requestedHeight
            monoOutput = session != null && session.listener.monochrome
            hostFrameLimit = cameraProgram.capabilities.getBoolean("hostFrameLimit")
            hardwareBin = 1
            cameraModel = null
            profile = null
            sensorBits = 16
        } else if (selectedToupTek) {
            val model = ToupTekCamera.findModel(zwoDevice.productId)
            // Sensor rows to read; in window mode 1 the start is aligned to two binned rows
            // and the row count to multiples of eight.
            val rowWindow = if (model != null) {
                // Example for a model with 1080 rows, bin 2, height 301 and startY 61: binned rows
                // are 540, rows become 300, spare rows 240 and the first row 61. In window mode 1
                // the sensor's first row is 122, the step is 4 and the start is 120. The count
                // becomes (600 + 2 + 7) / 8 * 8 = 608, which gives RowWindow(120, 608, 1).
                val binFactor = bin.coerceIn(1, 4)
                val sensorRows = model.sensorHeight
                val binnedRows = sensorRows / binFactor
                // The row count is clipped to the binned sensor height and rounded down to an even
                // number.
                val rows = (if (requestedHeight > 0) minOf(requestedHeight, binnedRows) else binnedRows) / 2 * 2
                val spareRows = binnedRows - rows
                // If no top is given, the window is centred in the spare rows; a given top is
                // clamped so the window fits.
                val firstRow = if (requestedTop >= 0) requestedTop.coerceIn(0, spareRows) else spareRows / 2
                // Other protocols read every sensor row and pass the first wanted row as an offset
                // within the full frame.
                if (model.protocol != 1) {
                    RowWindow(0, sensorRows, firstRow)
                } else {
                    val sensorFirstRow = firstRow * binFactor
                    val step = binFactor * 2
                    var start = sensorFirstRow / step * step
                    val count = minOf(sensorRows, (rows * binFactor + (sensorFirstRow - start) + 7) / 8 * 8)
                    // The start moves back one step at a time until the window ends inside the
                    // sensor; if it drops below zero, the code falls back to reading the whole
                    // sensor.
                    while (start + count > sensorRows) {
                        start -= step
                    }
                    if (start < 0) {
                        RowWindow(0, sensorRows, firstRow)
                    } else {
                        RowWindow(start, count, (sensorFirstRow - start) / binFactor)
                    }
                }
            } else {
                null
            }
            // From here on, requestedTop holds the window's startY, which feeds the phone-side
            // cutting below.
            requestedTop = rowWindow?.startY ?: requestedTop
            val result = ToupTekCamera.openAndStream(
                bridge.activity,
                exposureUs,
                gain,
                bitsPerPixel,
                rowWindow,
                log,
                bandwidth,
                zwoDevice.deviceId,
            )
            val session = result.session
            // The cast turns a missing or mismatched request type into null; cameraModel and
            // profile then stay null and sensorBits defaults to 16.
            val sessionModel = session?.request as CameraProfile2?
            cameraModel = sessionModel?.toConfig()
            profile = sessionModel?.toConfig()
            sensorBits = sessionModel?.validBits ?: 16
            report["stage"] = result.stage
            frameStream = session?.callback as FrameStream?
            bridge.stopCallback = MatchCallback(result, 1)
            bridge.liveControl = session?.let { TemperatureReader(it, 4) }
            bridge.applyLive = session?.let { LiveExposureApplier(it, 4) }
            sensorWidth = result.width
            sensorHeight = result.height
            hardwareBin = 1
            hostFrameLimit = false
            converter = null
            monoOutput = false
        } else if (selectedQhy) {
            val result = QhyCameras.openCapture(
                bridge.activity,
                exposureUs,
                gain,
                offset,
                bitsPerPixel,
                log,
                bandwidth,
                zwoDevice.deviceId,
            )
            val session = result.session
            // For QHY, the profile is looked up by the product id in the session's format, not by
            // the USB product id.
            cameraModel = session?.let { CameraProfiles.findProfile(zwoDevice.vendorId, it.format.productId) }
            report["stage"] = result.stage
            frameStream = session?.reader
            bridge.stopCallback = TrailCallback(result, 1)
            bridge.applyLive = session?.let { LiveExposureApplier(it, 5) }
            sensorWidth = result.width
            sensorHeight = result.height
            monoOutput = false
            hardwareBin = 1
            profile = null
            sensorBits = 16
            hostFrameLimit = false
            converter = null
        } else if (selectedPlayerOne) {
            // Player One gets the offset argument as a nullable value, so a missing offset is left
            // to the driver instead of defaulting to 30.
            val result = PlayerOneCamera.startStreaming(
                bridge.activity,
                exposureUs,
                gain,
                bin,
                bitsPerPixel,
                requestedWidth,
                requestedHeight,
                requestedLeft,
                requestedTop,
                bandwidth,
                dropFrames,
                swBin,
                log,
                hdrBin,
                zwoDevice.deviceId,
                call.argument<Number>("offset")?.toInt(),
                cancelled,
            )
            report["stage"] = result.stage
            val session = result.session
            frameStream = session?.reader
            bridge.stopCallback = ReportCallback(result, 1)
            bridge.liveControl = session?.let { TemperatureReader(it, 0) }
            bridge.applyLive = session?.let { LiveExposureApplier(it, 0) }
            sensorWidth = result.width
            sensorHeight = result.height
            cameraModel = null
            monoOutput = false
            hardwareBin = 1
            profile = null
            sensorBits = 16
            hostFrameLimit = false
            converter = null
        } else if (selectedAsi120Mini) {
            val result: Outcome2 = AsiSdk.startMiniCapture(
                bridge.activity,
                zwoDevice.deviceId,
                requestedWidth,
                requestedHeight,
                bin,
                bitsPerPixel,
                exposureUs,
                gain,
                offset,
                hdrBin,
                swBin,
                bandwidth,
                requestedLeft,
                requestedTop,
                log,
                cancelled,
            )
            report["stage"] = result.stage
            val session = result.session
            frameStream = session?.sink
            bridge.stopCallback = CallbackDispatcher(result, 1)
            bridge.applyLive = session?.let { LiveExposureApplier(it, 1) }
            bridge.liveControl = session?.let { TemperatureReader(it, 1) }
            converter = if (session != null) session.converter::apply else null
            monoOutput = session != null && session.monoOutput
            sensorWidth = session?.frameWidth ?: requestedWidth
            sensorHeight = session?.frameHeight ?: requestedHeight
            cameraModel = null
            profile = null
            sensorBits = 16
            // The ASI120Mini path always limits the frame rate on the host.
            hostFrameLimit = true
            hardwareBin = 1
        } else {
            val productId = zwoDevice.productId
            // An unsupported bin throws out of invoke instead of returning a report stage.
            if (bin !in DeviceRegistry.getSupportedBinnings(productId)) throw IllegalArgumentException("unsupported bin")
            // The Triple is (sensor width, sensor height, hardware bin). For example, bin 2 with
            // 888x666 on a product other than 5963 needs 1776x1332: width a multiple of 8, height
            // even, both within 3552.
            val shape = if (bin == 1 && productId != 26476) {
                Triple(requestedWidth, requestedHeight, 1)
            } else if (productId != 5963) {
                require(requestedWidth > 0 && requestedHeight > 0) { "invalid output size" }
                val requiredWidth = requestedWidth.toLong() * bin
                val requiredHeight = requestedHeight.toLong() * bin
                require(requiredWidth <= 3552 && requiredHeight <= 3552) { "output exceeds sensor size" }
                require(requiredWidth % 8 == 0L && requiredHeight % 2 == 0L) { "unaligned sensor window" }
                Triple(requiredWidth.toInt(), requiredHeight.toInt(), bin)
            } else {
                // For product 5963 the limits come from dividing its 1936x1216 sensor by the bin;
                // for example, bin 2 allows at most 968x608.
                require(
                    requestedWidth > 0 &&
                        requestedHeight > 0 &&
                        requestedWidth <= 1936 / bin &&
                        requestedHeight <= 1216 / bin,
                ) { "output exceeds ASI174 sensor size" }
                Triple(requestedWidth * bin, requestedHeight * bin, bin)
            }
            hardwareBin = shape.third
            // Only product 26476 is limited on the host; it also always takes the binned path
            // above, even at bin 1.
            hostFrameLimit = productId == 26476
            // The start is scaled to sensor pixels using Long arithmetic and clamped to 1936 or
            // 1216, while -1 passes through as "not given".
            val startX = if (requestedLeft < 0) -1 else minOf(requestedLeft.toLong() * bin, 1936L).toInt()
            val startY = if (requestedTop < 0) -1 else minOf(requestedTop.toLong() * bin, 1216L).toInt()
            val result: CaptureResult<UsbDeviceSession2> = ZwoCameraCapture.startCapture(
                bridge.activity,
                shape.first,
                shape.second,
                exposureUs,
                gain,
                offset,
                bitsPerPixel,
                log,
                bandwidth,
                zwoDevice.deviceId,
                cancelled,
                startX,
                startY,
            )
            report["stage"] = result.stage
            val session = result.session
            // A temperature reader is installed only when the session has a sink.
            bridge.liveControl = session?.takeIf { it.sink != null }?.let { TemperatureReader(it, 2) }
            cameraModel = session?.let { CameraProfiles.findProfile(zwoDevice.vendorId, productId) }
            frameStream = session?.deviceConfig
            bridge.stopCallback = StatusCallback(result, 1)
            bridge.applyLive = if (session != null) {
                val range = session.decoder
                // Live exposure changes require a decoder revision of 0 or more, flags below
                // stepCount and no active quirk state, and then either auto exposure off or a
                // 1936x1216 session size.
                if (range.revision >= 0 && range.flags < range.stepCount) {
                    val streamState = session.quirkGuard?.state
                    if (streamState != null && streamState.active) {
                        null
                    } else if (!session.options.autoExposure || session.flagsA == 1936 && session.flagsB == 1216) {
                        LiveExposureApplier(session, 2)
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
            // The generic path takes the session's flagsA/flagsB as the sensor size, or the
            // requested size when no session exists.
            sensorWidth = session?.flagsA ?: requestedWidth
            sensorHeight = session?.flagsB ?: requestedHeight
            monoOutput = false
            sensorBits = 16
            converter = null
            profile = null
        }

        // These sizes are from before any phone-side cutting; a frame cutter below overwrites
        // them.
        report["width"] = sensorWidth
        report["height"] = sensorHeight
        report["canApplyLive"] = bridge.applyLive != null
        // Without a frame stream nothing is published; the stage set by the driver is returned as
        // it stands.
        if (frameStream == null) {
            bridge.stopCallback = null
            bridge.applyLive = null
            return report
        }
        // A start cancelled while the camera was opening stops the just-opened preview.
        if (cancelled()) {
            bridge.stopPreview()
            report["stage"] = "cancelled"
            return report
        }
        // A program's own config always wins; other cameras keep the profile from their branch, or
        // get one looked up by vendor and product id.
        if (cameraProgram != null) {
            profile = cameraProgram.toConfig()
        } else if (profile == null) {
            profile = CameraProfiles.findProfile(zwoDevice.vendorId, zwoDevice.productId)
        }
        if (cameraProgram == null && !selectedAsi120Mini) {
            // For all non-program, non-Mini cameras this overrides the branch value: mono output
            // means software binning above 1 on a camera that is neither QHY nor ToupTek.
            monoOutput = swBin && bin > 1 && !selectedQhy && !selectedToupTek
        }
        // The pixel count uses the uncut sensor size, which sizes the 16-bit intensity buffer (2
        // bytes per pixel).
        val pixelCount = sensorWidth * sensorHeight
        // Phone-side cutting is built only for QHY, ToupTek or hardware-binned cameras, and
        // dropped when the converter would pass frames through unchanged.
        val frameCutter = if (cameraProgram == null && (selectedQhy || selectedToupTek || hardwareBin > 1)) {
            FrameConverter(
                sensorWidth,
                sensorHeight,
                if (bitsPerPixel == 16) 2 else 1,
                bin.coerceIn(1, 4),
                requestedWidth,
                requestedHeight,
                requestedLeft,
                requestedTop,
                (profile?.bayerId ?: 0) != 0,
                hardwareBin > 1,
            ).takeUnless { it.passThrough }
        } else {
            null
        }
        if (frameCutter != null) {
            log += "window ${frameCutter.outW}x${frameCutter.outH} at bin ${frameCutter.bin}, cut on the phone"
            sensorWidth = frameCutter.outW
            sensorHeight = frameCutter.outH
            report["width"] = sensorWidth
            report["height"] = sensorHeight
        }
        // A program's "colorOutput" string decides the colour family; other cameras fall back to
        // vendor and product checks.
        val playerOneSensor = cameraProgram?.pixels?.getString("colorOutput")?.let { it == "player_one" }
            ?: selectedPlayerOne
        val playerOneColor = playerOneSensor && (profile?.bayerId ?: 0) != 0
        val zwoColor = cameraProgram?.pixels?.getString("colorOutput")?.let { it == "zwo" }
            ?: (selectedAsi120Mini || zwoDevice.vendorId == 963 && zwoDevice.productId == 26477)
        val colorCode = profile?.bayerId ?: 0
        // Debayering also needs a sensor of at least 4x4 pixels.
        val debayer = (playerOneColor || zwoColor) && captureFormat.isRgbOrMono() && sensorWidth >= 4 && sensorHeight >= 4
        // Color formats without debayering deliver one pixel per 2x2 cell.
        val outputWidth = if (debayer || !captureFormat.isRgbOrMono()) sensorWidth else sensorWidth / 2
        // For example, 1920x1080 in such a format without debayering reports 960x540.
        val outputHeight = if (debayer || !captureFormat.isRgbOrMono()) sensorHeight else sensorHeight / 2
        // Matches on the enum position, not on the code. Reordering PixelFormat changes the
        // reported pattern. BayerConverter writes RGB (SER 100) whether it debayers or bins.
        val outputPattern = when (captureFormat.ordinal) {
            2 -> 100
            3 -> 0
            else -> if (monoOutput) 0 else colorCode
        }
        val sampleBytes = if (bitsPerPixel == 16) 2 else 1
        // The header size per frame comes from the program's pixel config, is 12 bytes for Player
        // One and 0 for all other cameras.
        val headerBytes = if (cameraProgram != null) {
            cameraProgram.pixels.getInt("headerBytes")
        } else if (selectedPlayerOne) {
            12
        } else {
            0
        }
        val mosaic = colorCode != 0 && !monoOutput
        // This processor is built only for 16-bit capture on the ZWO, QHY and ToupTek paths; all
        // other cases leave it null.
        val sixteenBitIntensity = if (cameraProgram == null && bitsPerPixel == 16 && !selectedPlayerOne && !selectedAsi120Mini) {
            MonochromeFrameProcessor(pixelCount * 2, cameraModel)
        } else {
            null
        }
        // A frame limit of 0 disables host-side limiting for cameras other than QHY, ToupTek and
        // hostFrameLimit ones.
        val frameLimit = if (!selectedQhy && !selectedToupTek && !hostFrameLimit) 0 else dropFrames
        val maxValue = profile?.bayerId?.takeIf { it != 0 } ?: 8
        val preview = AstroCameraState(
            frameStream,
            sensorWidth,
            sensorHeight,
            sampleBytes,
            headerBytes,
            captureFormat,
            mosaic,
            maxValue,
            playerOneColor,
            zwoColor,
            sixteenBitIntensity,
            sensorBits,
            frameCutter,
            converter,
            frameLimit,
            AstroFrameForwarder(bridge),
            CallbackDispatcher(bridge, 2),
        )
        val outputBytesPerPixel = captureFormat.bytesPerPixel()
        val outputBits = if (bitsPerPixel == 16) 16 else 8
        val cameraName = profile?.name ?: "Astronomy camera"
        bridge.previewState = PreviewShape(outputWidth, outputHeight, outputBytesPerPixel, outputBits, outputPattern, cameraName)
        // The byte count uses Long so that large frames do not overflow Int.
        report["frameBytes"] = outputWidth.toLong() * outputHeight * outputBytesPerPixel
        report["freeBytes"] = RecordingStorage.freeBytes(bridge.activity)

        // The preview is published only if this start has not been cancelled meanwhile.
        val started = synchronized(bridge.previewGeneration) {
            if (cancelled()) {
                false
            } else {
                bridge.previewSession = preview
                // compareAndSet starts at most one worker per preview state, and the daemon flag
                // keeps the thread from holding the process open.
                if (preview.running.compareAndSet(false, true)) {
                    preview.finished.set(false)
                    val thread = Thread(WorkerTask(preview, 0), "asi-preview")
                    thread.isDaemon = true
                    preview.thread = thread
                    thread.start()
                }
                true
            }
        }
        // If cancellation arrived just before the lock was taken, the opened camera is stopped and
        // the report says "cancelled".
        if (!started) {
            bridge.stopPreview()
            report["stage"] = "cancelled"
        }
        return report
    }
}
