/*
 * Starts a live camera preview for one platform method call. It stops any earlier recording, reads
 * the capture settings from the call arguments with defaults, and picks an attached USB camera. It
 * then hands that camera to one of six start routines. Each branch fills the same set of locals
 * (frame source, size, clock, transform, bin, bit depth) and installs stop, snapshot and
 * live-apply callbacks on the bridge. A shared tail then works out the on-phone crop, colour
 * flags, output size and sensor type, and starts a FrameStream on a daemon thread under the bridge
 * lock. A generation-based cancel check is polled between these steps, and each positive check
 * ends with stage "cancelled".
 */
package app.device2

import app.buffer.Raw16Buffer
import app.geometry.Roi
import com.solriza.planitearth.AstroCameraBridge
import io.flutter.plugin.common.MethodCall
import java.nio.ByteBuffer

/**
 * Implements a no-argument function, so a caller can run the task directly and receive the result
 * map; `generation` is only used to build the cancel check.
 */
class StartCaptureTask(private val bridge: AstroCameraBridge, private val call: MethodCall, private val generation: Long) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> {
        // This check is polled after the old recording stops, inside several start routines, after
        // the camera starts, and once more under the bridge lock just before the stream is
        // published.
        val cancelled = CancelCheck(bridge, generation);
        // Stops the previous recording before anything else, so a request that was already
        // cancelled returns before any argument parsing or USB work.
        bridge.stopRecording();
        if (cancelled()) return mapOf("stage" to "cancelled");
        // Arguments are read as Number so that both Int and Long values from the channel are
        // accepted. The defaults are 10000 µs exposure, gain 100, offset 30, bin 1 and format 0.
        val exposureUs = call.argument<Number>("exposureUs")?.toLong() ?: 10000L;
        val gain = call.argument<Number>("gain")?.toInt() ?: 100;
        val offset = call.argument<Number>("offset")?.toInt() ?: 30;
        val bin = call.argument<Number>("bin")?.toInt() ?: 1;
        val format = call.argument<Number>("format")?.toInt() ?: 0;
        // An unknown format code falls back to RAW8. Only RAW16 asks the camera for 16-bit
        // samples; every other format reads 8-bit.
        val pixelFormat = (PixelFormat.entries.firstOrNull { it.code == format }) ?: PixelFormat.RAW8;
        val resolutionBits = if (pixelFormat == PixelFormat.RAW16) 16 else 8;
        // A width or height of 0 and a start of -1 mean "not given". A negative start is passed on
        // as -1, or, in the USB3 crop, centres the window.
        val width = call.argument<Number>("width")?.toInt() ?: 0;
        val height = call.argument<Number>("height")?.toInt() ?: 0;
        val startX = call.argument<Number>("startX")?.toInt() ?: -1;
        // This is a var because the USB3 branch replaces it with the offset of its computed crop,
        // and the later on-phone cut reads it.
        var startY = call.argument<Number>("startY")?.toInt() ?: -1;
        val usbBandwidth = call.argument<Number>("bandwidth")?.toInt() ?: 100;
        val requestedFrameLimit = call.argument<Number>("frameLimit")?.toInt() ?: 0;
        val monoBin = call.argument<Boolean>("monoBin") ?: false;
        val hardwareBin = call.argument<Boolean>("hardwareBin") ?: false;

        // The camera is closed before the device list is read, so the lookup below runs with no
        // camera held open.
        bridge.closeCamera();
        val log = ArrayList<String>();
        // The log list is stored by reference, so lines appended after this point still appear in
        // the returned map.
        val result = mutableMapOf<String, Any?>("stage" to "none", "log" to log);
        val devices = bridge.findAsiDevices();
        val selectedDeviceId = call.argument<Number>("usbDeviceId")?.toInt();
        val targetAstro = if (selectedDeviceId == null) {
            // Without an explicit id, take the first camera of each supported family in turn.
            devices.firstOrNull { CameraModels.lookupProfile(it.vendorId, it.productId) != null }
                ?: devices.firstOrNull { CameraSupport.isUsb3(it) }
                ?: devices.firstOrNull { AsiUsbFamily.isCapture(it) || AsiUsbFamily.isDisplay(it) }
                ?: devices.firstOrNull { it.vendorId == 41120 }
                ?: devices.firstOrNull {
                    (it.vendorId == 963 && it.productId == 25098) ||
                        (it.vendorId == 963 && PlanetaryCameras.isKnownProduct(it.productId))
                }
        } else {
            // The remembered selection may come back under a new USB id; match it by identity.
            devices.firstOrNull { it.deviceId == selectedDeviceId } ?: bridge.pendingTask?.takeIf { it.first == selectedDeviceId }?.let { pending ->
                val identity = pending.second;
                // A remembered serial of null accepts any unit with the same vendor and product;
                // the first match in device order wins, and the reconnect is logged.
                devices.filter { candidate ->
                    val candidateIdentity = bridge.usbIdentity(candidate);
                    candidateIdentity.vendor == identity.vendor && candidateIdentity.product == identity.product &&
                        (identity.serial == null || candidateIdentity.serial == identity.serial)
                }.firstOrNull()?.also { log += "selected camera reconnected as USB ${it.deviceId}" }
            }
        };
        // Both an auto-pick that found nothing and a selected id that neither matches directly nor
        // reconnects end here, with stage "no camera".
        if (targetAstro == null) {
            log += "selected USB camera is not attached";
            result["stage"] = "no camera";
            return result;
        }
        // Keeps the id the caller asked for, even when the camera came back under a new USB id, so
        // the next call's reconnect lookup still matches `pendingTask.first`.
        val captureDeviceId = selectedDeviceId ?: targetAstro.deviceId;
        val selectedUsbId = bridge.usbIdentity(targetAstro);
        // Remembered before the start attempt, so a later call can find this camera again by
        // identity.
        bridge.pendingTask = captureDeviceId to selectedUsbId;
        // These flags can overlap. The if-chain below decides which one applies, in this order:
        // profile, USB3, isQhy, vendor 41120, not isPlayerOne, and otherwise the windowed start.
        val isPlanetarySensor = targetAstro.vendorId == 41120;
        val isQhy = AsiUsbFamily.isCapture(targetAstro) || AsiUsbFamily.isDisplay(targetAstro);
        val usbIsThreeOrFaster = CameraSupport.isUsb3(targetAstro);
        val isPlayerOne = targetAstro.vendorId == 963 && targetAstro.productId == 25098;
        val deviceProfile = CameraModels.lookupProfile(targetAstro.vendorId, targetAstro.productId);

        // These locals are declared without values. Kotlin's definite-assignment check forces
        // every branch to set each one, so a new branch cannot leave one unset.
        var frameClock: SensorClock?;
        var hostFrameLimit: Boolean;
        var sensorBin: Int;
        var cameraInfo: CameraInfo?;
        var frameTransform: ((ByteBuffer) -> ByteBuffer)?;
        var monoOutput: Boolean;
        var recordedResolutionBits: Int;
        var signalPipeline: FrameSource?;
        var frameWidth: Int;
        var frameHeight: Int;

        if (deviceProfile != null) {
            // The offset here is the explicit argument if there is one; otherwise it comes from
            // the profile's initialOffset, not the default of 30.
            val handle = CaptureFactory.startProfileCapture(bridge.activity, targetAstro, deviceProfile, width, height, resolutionBits, bin, hardwareBin, monoBin, exposureUs, gain, call.argument<Number>("offset")?.toInt() ?: deviceProfile.settings.getInt("initialOffset"), usbBandwidth, requestedFrameLimit, startX, startY, log, cancelled);
            result["stage"] = handle.stage;
            val pipeline = handle.pipeline;
            signalPipeline = pipeline?.source;
            bridge.stopCallback = handle::stop;
            bridge.frameHandler = pipeline?.let { p -> p::applyIfReady };
            bridge.snapCallback = pipeline?.let { it::captureRawSnapshot };
            frameTransform = pipeline?.let { it.transform::apply };
            frameWidth = pipeline?.width ?: width;
            frameHeight = pipeline?.height ?: height;
            monoOutput = pipeline != null && pipeline.monoOutput;
            // Only this branch reads the host-side frame limit from the profile. It records 16
            // bits whatever the requested format.
            hostFrameLimit = deviceProfile.settings.getBoolean("hostFrameLimit");
            frameClock = null;
            sensorBin = 1;
            cameraInfo = null;
            recordedResolutionBits = 16;
        } else if (usbIsThreeOrFaster) {
            val entry = CameraSupport.byProduct(targetAstro.productId);
            // Example with sensorSize 3840, bin 2, height 1001 and startY 461: binnedW is 1920,
            // outW is 1001, roiH is 1000, room is 920, and roiY is 461.
            val asiCropRoi = if (entry != null) {
                val binValue = bin.coerceIn(1, 4);
                val sensorW = entry.sensorSize;
                val binnedW = sensorW / binValue;
                val outW = if (height > 0) minOf(height, binnedW) else binnedW;
                // Rounds the window height down to an even value, so 1001 becomes 1000.
                val roiH = outW / 2 * 2;
                val room = binnedW - roiH;
                // An explicit start is clamped to 0..room; a negative start centres the window
                // (room / 2).
                val roiY = if (startY >= 0) startY.coerceIn(0, room) else room / 2;
                // Read modes other than 1 keep the full sensor length and pass only the offset.
                if (entry.readMode != 1) {
                    Roi(0, sensorW, roiY)
                } else {
                    // Start on a multiple of 2*bin and round the length up to 8,
                    // stepping back while the window runs past the sensor.
                    val fromRaw = roiY * binValue;
                    // Continuing the example: fromRaw is 922, gran is 4 and x0 is 920. The width
                    // is min(3840, (2000 + 2 + 7) / 8 * 8) = 2008, so the result is Roi(920, 2008,
                    // 1).
                    val gran = binValue * 2;
                    var x0 = fromRaw / gran * gran;
                    val w = minOf(sensorW, (roiH * binValue + (fromRaw - x0) + 7) / 8 * 8);
                    while (x0 + w > sensorW) x0 -= gran;
                    // If stepping back would go below zero, the window falls back to the full
                    // sensor length at the binned offset.
                    if (x0 < 0) Roi(0, sensorW, roiY) else Roi(x0, w, (fromRaw - x0) / binValue);
                }
            } else null;
            // The crop's offset, or startY unchanged when there is no product entry, becomes the
            // row start for the on-phone cut later on.
            startY = asiCropRoi?.offset ?: startY;
            val initStart = CameraSupport.startCapture(bridge.activity, exposureUs, gain, resolutionBits, asiCropRoi, log, usbBandwidth, targetAstro.deviceId, 128);
            val asiCamera = initStart.camera;
            frameClock = asiCamera?.model?.clock;
            cameraInfo = asiCamera?.model?.cameraInfo();
            // Clock, camera info and bit depth come from the started camera model; the bit depth
            // falls back to 16 when the camera did not start.
            recordedResolutionBits = asiCamera?.model?.bitDepth ?: 16;
            result["stage"] = initStart.stage;
            signalPipeline = asiCamera?.source;
            bridge.stopCallback = initStart::stop;
            bridge.snapCallback = asiCamera?.let { it::captureRawSnapshot };
            bridge.frameHandler = asiCamera?.let { it::applyIfReady };
            frameWidth = initStart.width;
            frameHeight = initStart.height;
            monoOutput = false;
            hostFrameLimit = false;
            frameTransform = null;
            sensorBin = 1;
        } else if (isQhy) {
            val qhyStart = AsiUsbFamily.startCapture(bridge.activity, exposureUs, gain, offset, resolutionBits, log, usbBandwidth, targetAstro.deviceId);
            val qhyCamera = qhyStart.camera;
            // The frame clock is looked up from the camera's sensor configuration; this branch
            // installs no snapshot callback.
            frameClock = qhyCamera?.let { AsiUsbFamily.clockFor(it.config.sensor) };
            result["stage"] = qhyStart.stage;
            signalPipeline = qhyCamera?.source;
            bridge.stopCallback = qhyStart::stop;
            bridge.frameHandler = qhyCamera?.let { camera -> camera::applyIfReady };
            frameWidth = qhyStart.width;
            frameHeight = qhyStart.height;
            monoOutput = false;
            sensorBin = 1;
            cameraInfo = null;
            recordedResolutionBits = 16;
            hostFrameLimit = false;
            frameTransform = null;
        } else if (isPlanetarySensor) {
            // Passes the raw offset argument, which may be null, instead of the defaulted
            // `offset`.
            val planetaryCaptureStart = PlayerOneCameras.startCapture(bridge.activity, exposureUs, gain, bin, resolutionBits, width, height, startX, startY, usbBandwidth, requestedFrameLimit, monoBin, log, hardwareBin, targetAstro.deviceId, call.argument<Number>("offset")?.toInt(), cancelled);
            result["stage"] = planetaryCaptureStart.stage;
            val planetaryCamera = planetaryCaptureStart.camera;
            signalPipeline = planetaryCamera?.source;
            bridge.stopCallback = planetaryCaptureStart::stop;
            bridge.snapCallback = planetaryCamera?.let { it::captureSnapshotSteps };
            bridge.frameHandler = planetaryCamera?.let { camera -> camera::applyIfReady };
            frameWidth = planetaryCaptureStart.width;
            frameHeight = planetaryCaptureStart.height;
            recordedResolutionBits = 16;
            frameClock = null;
            monoOutput = false;
            sensorBin = 1;
            cameraInfo = null;
            hostFrameLimit = false;
            frameTransform = null;
        } else if (!isPlayerOne) {
            val productId = targetAstro.productId;
            // This bin check and the geometry checks below throw out of invoke. At that point the
            // camera is already closed and `pendingTask` is already updated.
            if (bin !in 1..4) {
                throw IllegalArgumentException("unsupported bin");
            }
            // Bin 1 uses the request as given (width may still be 0). Otherwise product 5963
            // allows at most 1936/bin × 1216/bin (bin 3 gives 645 × 405), and every other product
            // needs sensor sizes of at most 3552, a width that is a multiple of 8 and an even
            // height.
            val geometry = if (bin == 1 && productId != 26476) {
                BinGeometry(width, height, 1)
            } else if (productId != 5963) {
                if (width <= 0 || height <= 0) throw IllegalArgumentException("invalid output size");
                // The multiply is done in Long, so a large request cannot overflow Int before the
                // bounds check.
                val w = width * bin.toLong();
                val h = height * bin.toLong();
                if (w > 3552L || h > 3552L) throw IllegalArgumentException("output exceeds sensor size");
                if (w % 8 != 0L || h % 2 != 0L) throw IllegalArgumentException("unaligned sensor window");
                BinGeometry(w.toInt(), h.toInt(), bin)
            } else {
                if (width <= 0 || height <= 0 || width > 1936 / bin || height > 1216 / bin) throw IllegalArgumentException("output exceeds ASI174 sensor size");
                BinGeometry(width * bin, height * bin, bin)
            };
            sensorBin = geometry.bin;
            hostFrameLimit = productId == 26476;
            // Start positions are scaled by bin into sensor pixels and capped: startX 500 at bin 2
            // gives 1000, and startX 1000 at bin 2 gives 2000, capped to 1936.
            val sensorStartX = if (startX < 0) -1 else minOf(startX.toLong() * bin, 1936L).toInt();
            val sensorStartY = if (startY < 0) -1 else minOf(startY.toLong() * bin, 1216L).toInt();
            val tangentCaptureStart = PlanetaryCameras.startCapture(bridge.activity, geometry.sensorWidth, geometry.sensorHeight, exposureUs, gain, offset, resolutionBits, log, usbBandwidth, targetAstro.deviceId, cancelled, sensorStartX, sensorStartY);
            result["stage"] = tangentCaptureStart.stage;
            val tangentCamera = tangentCaptureStart.camera;
            // A snapshot callback is installed only when the camera has a snapshot buffer.
            bridge.snapCallback = tangentCamera?.takeIf { it.snapshotBuffer != null }?.let { it::captureRawSnapshot };
            frameClock = tangentCamera?.clock();
            signalPipeline = tangentCamera?.source;
            bridge.stopCallback = tangentCaptureStart::stop;
            // Live apply needs a valid window, an idle session and, where required, the full frame.
            bridge.frameHandler = tangentCamera?.let { camera ->
                val bounds = camera.bounds;
                if (bounds.start >= 0 && bounds.end < bounds.size) {
                    if (camera.session?.state?.busy == true) {
                        null
                    } else if (!camera.mode.liveNeedsFullFrame || camera.width == 1936 && camera.height == 1216) {
                        camera::applyIfReady
                    } else {
                        null
                    }
                } else {
                    null
                }
            };
            // If the camera did not start, the requested size is kept.
            frameWidth = tangentCamera?.width ?: width;
            frameHeight = tangentCamera?.height ?: height;
            cameraInfo = null;
            recordedResolutionBits = 16;
            frameTransform = null;
            monoOutput = false;
        } else {
            // Reached only when vendor 963 / product 25098 matched none of the earlier branches.
            // This is the only branch besides a profile that applies a frame transform, and it
            // always enables the host frame limit.
            val poCapture = CaptureFactory.startWindowedCapture(bridge.activity, targetAstro.deviceId, width, height, bin, resolutionBits, exposureUs, gain, offset, hardwareBin, monoBin, usbBandwidth, startX, startY, log, cancelled);
            result["stage"] = poCapture.stage;
            val capture = poCapture.capture;
            signalPipeline = capture?.source;
            bridge.stopCallback = poCapture::stop;
            bridge.frameHandler = capture?.let { it::applyIfReady };
            bridge.snapCallback = capture?.let { it::captureSnapshotSteps };
            frameTransform = capture?.let { it.transform::apply };
            monoOutput = capture != null && capture.monoOutput;
            frameWidth = capture?.width ?: width;
            frameHeight = capture?.height ?: height;
            frameClock = null;
            sensorBin = 1;
            hostFrameLimit = true;
            cameraInfo = null;
            recordedResolutionBits = 16;
        };

        // These are the pre-crop sizes; they are overwritten below when the frame is cut on the
        // phone.
        result["width"] = frameWidth;
        result["height"] = frameHeight;
        result["canApplyLive"] = bridge.frameHandler != null;
        // No frame source means the start failed. The stop and live-apply hooks are cleared, and
        // the result keeps the stage set by the branch.
        if (signalPipeline == null) {
            bridge.stopCallback = null;
            bridge.frameHandler = null;
            return result;
        };
        // A cancel that arrives after the camera started tears it down again through
        // stopRecording.
        if (cancelled()) {
            bridge.stopRecording();
            result["stage"] = "cancelled";
            return result;
        };
        // Camera info from a profile always wins. Otherwise the branch's info is used, and only
        // when that is missing is it taken from the defaults table.
        if (deviceProfile != null) {
            cameraInfo = deviceProfile.cameraInfo();
        } else if (cameraInfo == null) {
            cameraInfo = CameraDefaults.infoFor(targetAstro.vendorId, targetAstro.productId);
        };
        // For these branches mono output is recomputed. It is true only for monoBin with bin > 1
        // on cameras that are neither isQhy nor USB3.
        if (deviceProfile == null && !isPlayerOne) {
            monoOutput = monoBin && bin > 1 && !isQhy && !usbIsThreeOrFaster;
        };
        // Taken before any crop, so the Raw16 buffer is sized for the full incoming frame.
        val pixelCount = frameWidth * frameHeight;
        // Cameras that cannot crop on the device deliver the full frame; the requested window is cut here.
        val exportCrop = if (deviceProfile == null && (isQhy || usbIsThreeOrFaster || sensorBin > 1)) {
            // A 16-bit frame uses two planes per pixel; the stride is the bin clamped to 1..4.
            val planes = if (resolutionBits == 16) 2 else 1;
            val stride = bin.coerceIn(1, 4);
            val hasBayer = (cameraInfo?.bayerPattern ?: 0) != 0;
            CropWindow(frameWidth, frameHeight, planes, stride, width, height, startX, startY, hasBayer, sensorBin > 1).takeIf { !it.isFullFrame };
        } else null;
        if (exportCrop != null) {
            log += "window ${exportCrop.outWidth}x${exportCrop.outHeight} at bin ${exportCrop.bin}, cut on the phone";
            frameWidth = exportCrop.outWidth;
            frameHeight = exportCrop.outHeight;
            result["width"] = frameWidth;
            result["height"] = frameHeight;
        };
        // A profile's colorOutput string takes precedence. When it is absent, the vendor-based
        // fallbacks decide the two colour flags.
        val sourceColor = deviceProfile?.output?.getString("colorOutput")?.let { it == "player_one" } ?: isPlanetarySensor;
        val bayerColor = sourceColor && (cameraInfo?.bayerPattern ?: 0) != 0;
        val zwoColor = deviceProfile?.output?.getString("colorOutput")?.let { it == "zwo" }
            ?: (isPlayerOne || (targetAstro.vendorId == 963 && targetAstro.productId == 26477));
        val bayerPattern = cameraInfo?.bayerPattern ?: 0;
        // Colour output also needs a colour pixel format and a frame of at least 4 × 4.
        val isColor = (bayerColor || zwoColor) && pixelFormat.isColor && frameWidth >= 4 && frameHeight >= 4;
        // A colour format without a colour source halves each side: 1920 × 1080 becomes 960 × 540.
        val outWidth = if (isColor || !pixelFormat.isColor) frameWidth else frameWidth / 2;
        val outHeight = if (isColor || !pixelFormat.isColor) frameHeight else frameHeight / 2;
        // RGB24 reports 101 when colour and 100 otherwise. MONO8 reports 0. Other formats report 0
        // for mono output and the Bayer pattern otherwise.
        val sensorType = when (pixelFormat) {
            PixelFormat.RGB24 -> if (isColor) 101 else 100;
            PixelFormat.MONO8 -> 0;
            else -> if (monoOutput) 0 else bayerPattern;
        };
        val bytesPerSample = if (resolutionBits == 16) 2 else 1;
        // The header size comes from the profile; otherwise it is 12 bytes for vendor 41120 and 0
        // for everything else.
        val headerBytes = if (deviceProfile != null) deviceProfile.output.getInt("headerBytes") else if (isPlanetarySensor) 12 else 0;
        val bayerInput = (cameraInfo?.bayerPattern ?: 0) != 0 && !monoOutput;
        // Two bytes per pixel, so a 1920 × 1080 frame needs 4147200 bytes. This buffer is only
        // built for 16-bit readout outside a profile, vendor 41120 and isPlayerOne.
        val raw16Buffer = if (deviceProfile == null && resolutionBits == 16 && !isPlanetarySensor && !isPlayerOne) Raw16Buffer(pixelCount * 2, frameClock) else null;
        // The requested frame limit is honoured only for isQhy, USB3 or when the branch enabled
        // the host frame limit; otherwise 0 is passed.
        val frameLimit = if (!isQhy && !usbIsThreeOrFaster && !hostFrameLimit) 0 else requestedFrameLimit;
        // With no Bayer pattern this falls back to 8.
        val cfaBits = cameraInfo?.bayerPattern?.takeIf { it != 0 } ?: 8;
        val exportStream = FrameStream(signalPipeline, frameWidth, frameHeight, bytesPerSample, headerBytes, pixelFormat, bayerInput, cfaBits, bayerColor, zwoColor, raw16Buffer, recordedResolutionBits, exportCrop, frameTransform, frameLimit, ExportGeometry(bridge), { bridge.onPreviewStopped() });
        val channels = pixelFormat.channelCount;
        val bits = if (resolutionBits == 16) 16 else 8;
        val deviceName = cameraInfo?.name ?: "Astronomy camera";
        // The download state describes the output size after crop and colour halving, not the
        // sensor size.
        bridge.downloadState = UsbCameraState(outWidth, deviceName, outHeight, channels, bits, sensorType);
        // Computed in Long, so large frames do not overflow: 960 × 540 × 3 gives 1555200.
        result["frameBytes"] = outWidth.toLong() * outHeight * channels;
        result["freeBytes"] = MediaFiles.freeBytes(bridge.activity);
        // The final cancel check and the publication share the bridge lock. compareAndSet starts
        // at most one loop thread per stream, and stopRequested is cleared before the thread
        // starts. The daemon flag keeps the thread from holding the process open.
        val started = synchronized(bridge.lock) {
            if (cancelled()) {
                false
            } else {
                bridge.previewStream = exportStream;
                if (exportStream.running.compareAndSet(false, true)) {
                    exportStream.stopRequested.set(false);
                    val thread = Thread({ exportStream.runLoop() }, "asi-preview");
                    thread.isDaemon = true;
                    exportStream.thread = thread;
                    thread.start();
                }
                true
            }
        };
        // A cancel seen inside the lock leaves the stream unpublished and stops the camera that
        // was already started.
        if (!started) {
            bridge.stopRecording();
            result["stage"] = "cancelled";
        };
        return result;
    }
}
