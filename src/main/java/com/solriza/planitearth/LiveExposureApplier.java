/*
 * Runs one live camera adjustment chosen by variant. The three arguments are exposure in
 * microseconds (Long), gain and offset (Integer), and the stored target is that variant's session
 * object. Each branch checks the request against its session's state and limits. It then programs
 * the device over its USB connection, stops at the first refused step and returns that step's
 * message. Variants 1 and 3 take the session lock with tryLock, so a busy device gets a refusal
 * rather than a wait. A wrong argument or target type fails with ClassCastException rather than
 * returning a message.
 */
package com.solriza.planitearth;

import kotlin.jvm.functions.Function3;

import kotlin.ranges.RangesKt;

import kotlin.ResultKt;


import streaming.StreamingSession;


import timing.FrameTiming;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.Pair;

import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Applies a live exposure/gain/offset change to a running camera session.
 * Returns null on success, otherwise a message describing why the change was refused.
 */
public final class LiveExposureApplier implements Function3 {
    /**
     * Selects the branch in invoke: 0 through 4 each pick a specific session type, and any other
     * value falls to the streaming-session branch.
     */
    public final int variant;
    /**
     * Session object for the chosen variant; invoke casts it without checking, so it must match
     * the type that variant expects.
     */
    public final Object target;

    public LiveExposureApplier(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final Object invoke(Object o1, Object o2, Object o3) {
        int variant = this.variant;
        // Default result that case 2 returns when the registry range check rejects the exposure,
        // and that case 0 returns when the re-read profile rejects it.
        String status = "requested exposure is outside the supported replay range";
        // Default result that case 4 and the default branch return for exposures outside 1 to
        // 3,000,000 microseconds; both set it to null only once every write succeeds.
        String rangeStatus = "requested exposure is outside the supported range";
        Object target = this.target;
        switch (variant) {
            case 0:
                {
                    PlayerOneStream stream = (PlayerOneStream) target;
                    long exposureUs = (Long) o1;
                    int gain = (Integer) o2;
                    int offset = (Integer) o3;
                    TileConfig profile = (TileConfig) stream.profile;
                    UsbDeviceConnection connection = (UsbDeviceConnection) stream.connection;
                    CommandScript script = (CommandScript) stream.script;
                    Long exposureLimit = (Long) stream.exposureLimit;
                    StreamConfig config = (StreamConfig) stream.config;
                    Long bufferBytes = config.getBufferBytes();
                    // Outer gate: any of these returns "beyond the live sequence": a set buffer
                    // size, an exposure at or above exposureLimit, a profile without a live
                    // sequence, an exposure the profile does not support or above maxLiveExposure,
                    // or wide mode with a script other than baseRecording. The same checks repeat
                    // below on the re-read profile to choose a more specific message.
                    if (bufferBytes == null && (exposureLimit == null || exposureUs < exposureLimit)
                            && profile.liveSequence != null && PlayerOneCamera.isExposureSupported(profile, exposureUs)
                            && exposureUs <= profile.maxLiveExposure && (!profile.wideMode || script == profile.baseRecording)) {
                        TileConfig current = (TileConfig) stream.profile;
                        if (bufferBytes == null && (exposureLimit == null || exposureUs < exposureLimit)) {
                            int profileId = current.productId;
                            // Offset limits apply only to product ids 17025, 21297 and 22608,
                            // which allow 0..1000, 0..1500 and 0..250; any other id skips the
                            // check. Example: id 21297 with offset 1600 fails and returns "offset
                            // outside the supported range".
                            if (profileId != 17025 && profileId != 21297 && profileId != 22608 || offset >= 0
                                    && offset <= (profileId != 17025
                                                  ? profileId != 21297
                                                    ? profileId != 22608 ? 0 : 250
                                                    : 1500
                                                  : 1000)) {
                                if (PlayerOneCamera.isExposureSupported(current, exposureUs)) {
                                    if (current.wideMode && script != current.baseRecording) {
                                        status = "live change not measured in this framing";
                                    } else {
                                        CommandScript liveSequence = current.liveSequence;
                                        if (liveSequence == null) {
                                            status = "this camera has no live sequence";
                                        } else if (exposureUs > current.maxLiveExposure) {
                                            status = "beyond the live sequence's exposure";
                                        } else {
                                            // Copies every field of the running config and
                                            // replaces only exposure and gain, so the live
                                            // sequence is driven by the new values.
                                            StreamConfig request = new StreamConfig(config.getProfile(), exposureUs, gain,
                                                    config.getBinning(), config.getBitDepth(), config.getWidth(), config.getHeight(),
                                                    config.getOffsetX(), config.getOffsetY(), config.getQuality(), config.getLevel(),
                                                    config.getPreview(), config.getSensorMode(), config.getHighRes(), config.getFlipped());
                                            MethodCallDispatcher stage = new MethodCallDispatcher(request, 10);
                                            MethodCallDispatcher skip = new MethodCallDispatcher(request, 9);
                                            DispatchingFunction execute = new DispatchingFunction(10);
                                            // Runs the whole live sequence, steps 0 through
                                            // getStepCount() - 1, through a ControlSender on the
                                            // stream's connection; a non-null result is the
                                            // refusal and skips the offset write.
                                            int lastStep = liveSequence.getStepCount() - 1;
                                            status = liveSequence.execute(new ControlSender(connection, 4), stage, 0,
                                                    lastStep, (kotlin.jvm.functions.Function1) execute, skip);
                                            if (status == null) {
                                                int control = current.productId;
                                                // The offset is written separately, only for the
                                                // three ids that have offset limits and only after
                                                // the sequence succeeded; its error is returned
                                                // unchanged.
                                                if (control == 17025 || control == 21297 || control == 22608) {
                                                    status = PlayerOneCamera.writeOffset(connection, control, offset,
                                                            config.getBitDepth(), config.getPreview());
                                                    if (status != null) {
                                                        return status;
                                                    }
                                                }
                                                status = null;
                                            }
                                        }
                                    }
                                }
                            } else {
                                status = "offset outside the supported range";
                            }
                        } else {
                            status = "timed exposure changes require restart";
                        }
                    } else {
                        status = "beyond the live sequence";
                    }
                    return status;
                }
            case 1:
                {
                    UsbStreamSession session = (UsbStreamSession) target;
                    long exposureUs = (Long) o1;
                    int gain = (Integer) o2;
                    int offset = (Integer) o3;
                    Asi6200Camera driver = session.driver;
                    ReentrantLock lock = session.lock;
                    AtomicBoolean cancelled = session.cancelled;
                    String error;
                    if (cancelled.get()) {
                        error = "ASI6200 session is closed";
                    } else if (32L <= exposureUs && exposureUs < 2000000001L) {
                        if (!session.enabled && exposureUs < 1000000L) {
                            // tryLock never blocks: if another thread holds the lock, the change
                            // is refused rather than queued.
                            if (!lock.tryLock()) {
                                error = "ASI6200 exposure is busy; restart required";
                            } else {
                                try {
                                    // Cancellation is checked again under the lock because the
                                    // session may have closed between the first check and taking
                                    // the lock.
                                    if (!cancelled.get() && driver.getUsable()) {
                                        // Exposure, gain and offset are set in that order, and the
                                        // first non-null error stops the rest, so earlier settings
                                        // may already be applied.
                                        error = driver.controls.exposureUs(exposureUs);
                                        if (error == null) {
                                            error = driver.controls.gain(gain);
                                            if (error == null) {
                                                error = driver.controls.offset(offset);
                                            }
                                        }
                                    } else {
                                        error = "ASI6200 session requires restart";
                                    }
                                } finally {
                                    // Released in finally so that an exception from a driver
                                    // control call cannot leave the session locked.
                                    lock.unlock();
                                }
                            }
                        } else {
                            error = "ASI6200 exposure mode requires restart";
                        }
                    } else {
                        error = "ASI6200 exposure is outside the supported range";
                    }
                    return error;
                }
            case 2:
                {
                    UsbDeviceSession2 session = (UsbDeviceSession2) target;
                    long exposureUs = (Long) o1;
                    int gain = (Integer) o2;
                    int offset = (Integer) o3;
                    UsbDeviceConnection usb = session.connection;
                    DeviceState control = session.sink;
                    List profiles = DeviceRegistry.INSTANCE.getCaptureSettings();
                    DeviceOptions options = session.options;
                    // An exposure the registry rejects returns the default replay-range message.
                    if (DeviceRegistry.isExposureInRange(options, exposureUs)) {
                        // With autoExposure on, all of these checks must pass or the change needs
                        // a restart: flags 1936 and 1216, no long-mode last timing, an exposure
                        // below 4,000,000 microseconds, and an exposure not beyond startTime.
                        if (options.autoExposure) {
                            if (session.flagsA != 1936 || session.flagsB != 1216) {
                                return "ASI174 exposure changes require restart";
                            }
                            if (control != null) {
                                ExposureTiming2 timing = control.lastTiming;
                                if (timing != null && timing.longMode) {
                                    return "ASI174 exposure changes require restart";
                                }
                            }
                            if (exposureUs >= 4000000L) {
                                return "ASI174 exposure changes require restart";
                            }
                            long unit = 1000;
                            // Compares whole thousands by integer division. An exposure of 5,500
                            // against a startTime of 5,999 gives 5 versus 5 and passes, while
                            // 6,000 gives 6 and is refused. Without a DeviceState sink, exposures
                            // above 100,000 are refused as well.
                            if (exposureUs / unit > session.startTime / unit || control == null && exposureUs > 100000L) {
                                return "ASI174 exposure changes require restart";
                            }
                        }
                        DeviceProfile mirrorProfile = session.profile;
                        // The new profile keeps size, bit depth and binning from the session and
                        // replaces exposure, gain and offset.
                        DeviceProfile req = new DeviceProfile(mirrorProfile.cameraConfig, mirrorProfile.width,
                                mirrorProfile.height, exposureUs, gain, offset, mirrorProfile.bitDepth,
                                mirrorProfile.binning);
                        long key = exposureUs;
                        if (control != null) {
                            Object config = Asi174Verifier.allowedHashes;
                            ControlSender usb2 = new ControlSender(usb, 0);
                            // The gain field is clamped to 0..400 and the offset to 0..240, then
                            // each is split into low and high bytes. Example: 300 is written as
                            // low byte 44 and high byte 1.
                            int value2 = RangesKt.coerceIn(req.gain, 0, 400);
                            int offsetVal = RangesKt.coerceIn(req.offset, 0, 240);
                            String error;
                            try {
                                // The gain bytes are written between setting 524 to 1 and setting
                                // it back to 0; the offset high byte goes before the low byte.
                                Asi174Verifier.writeRegister(usb2, 524, 1);
                                Asi174Verifier.writeRegister(usb2, 1028, value2 & 0xff);
                                Asi174Verifier.writeRegister(usb2, 1029, value2 >>> 8);
                                Asi174Verifier.writeRegister(usb2, 524, 0);
                                Asi174Verifier.writeRegister(usb2, 1113, offsetVal >>> 8);
                                Asi174Verifier.writeRegister(usb2, 1112, offsetVal & 0xff);
                                error = null;
                            } catch (Exception e) {
                                try {
                                    Asi174Verifier.writeRegister(usb2, 524, 0);
                                } catch (Throwable cleanup) {
                                    ResultKt.createFailure(cleanup);
                                }
                                error = "ASI174 gain/offset programming failed";
                            }
                            if (error != null) {
                                status = error;
                            } else {
                                // Exposure is programmed only after gain and offset succeeded, and
                                // its result becomes the return value.
                                status = control.programExposure(key);
                            }
                        } else {
                            // Without a sink, the decoder script runs from getRevision() to
                            // getFlags(); a negative start, or an end not below getStepCount(),
                            // gives the "no live settings block" message.
                            CommandScript script = session.decoder;
                            MethodCallDispatcher stage = new MethodCallDispatcher(req, 6);
                            int start = script.getRevision();
                            if (start >= 0) {
                                int flags = script.getFlags();
                                if (flags < script.getStepCount()) {
                                    DispatchingFunction execute = new DispatchingFunction(10);
                                    // The script's result, null or a refusal, is returned
                                    // directly.
                                    return script.execute(new ControlSender(usb, 4), stage, start, flags,
                                            (kotlin.jvm.functions.Function1) execute, null);
                                }
                            }
                            status = "this camera has no live settings block";
                        }
                    }
                    return status;
                }
            case 3:
                {
                    CameraSession session = (CameraSession) target;
                    long exposureUs = (Long) o1;
                    int gain = (Integer) o2;
                    int offset = (Integer) o3;
                    ReentrantLock lock = session.getLock();
                    AtomicBoolean closed = session.getClosed();
                    boolean isClosed = closed.get();
                    String error = "camera session is closed";
                    if (!isClosed) {
                        // Only gain and offset can change live here: any exposure other than the
                        // value from getStartedAt needs a restart.
                        if (exposureUs != session.getStartedAt()) {
                            error = "exposure change requires restart";
                        } else if (!lock.tryLock()) {
                            error = "camera is busy";
                        } else {
                            try {
                                // If the session closed after the first check, error keeps the
                                // closed-session message.
                                if (!closed.get()) {
                                    ProtocolRunner reading = session.getReading();
                                    // The values are passed as doubles under the keys exposureUs,
                                    // gain and offset to the "apply" procedure, and its returned
                                    // string is the result.
                                    Pair[] args = new Pair[3];
                                    Double exposureValue = (double) exposureUs;
                                    args[0] = new Pair("exposureUs", exposureValue);
                                    Double gainValue = (double) gain;
                                    args[1] = new Pair("gain", gainValue);
                                    Double offsetValue = (double) offset;
                                    args[2] = new Pair("offset", offsetValue);
                                    error = reading.runProcedure("apply", MapsKt.mapOf(args), () -> false);
                                }
                            } finally {
                                // Released in finally so that a failing procedure cannot keep the
                                // camera locked.
                                lock.unlock();
                            }
                        }
                    }
                    return error;
                }
            case 4:
                {
                    UsbDeviceSession session = (UsbDeviceSession) target;
                    long exposureUs = (Long) o1;
                    int gain = (Integer) o2;
                    ((Integer) o3).getClass();
                    Integer latchOff = 13312;
                    Integer gainRegister = 4103;
                    Integer latchOn = 13313;
                    CameraProfile2 camera = (CameraProfile2) session.request;
                    UsbDeviceConnection connection = (UsbDeviceConnection) session.connection;
                    Integer exposureRegister = 4100;
                    Integer commandRegister = 4098;
                    // Exposures outside 1 to 3,000,000 microseconds return the default range
                    // message without writing anything.
                    if (exposureUs > 0L && exposureUs <= 3000000L) {
                        CameraProfile2 current = (CameraProfile2) session.request;
                        // Protocol 2 sends two whole byte batches; other protocols write 13
                        // register pairs one at a time.
                        if (current.getProtocol() == 2) {
                            ToupTekCamera instance = ToupTekCamera.INSTANCE;
                            byte[][] batches = new byte[2][];
                            FrameTiming timing = ToupTekCamera.computeFrameTiming(current, exposureUs, session.timeout);
                            int gainCode = ToupTekCamera.gainStepFor(camera, gain);
                            byte[] begin = ToupTekCamera.buildGainCommand(12289, 1L);
                            long exposureLines = timing.exposureLines;
                            // exposureLines is split into three bytes, low byte first, between
                            // writes of 1 and 0 to 12289. For example, 0x012345 lines sends 0x45,
                            // 0x23, 0x01. frameLength then follows as two 16-bit halves, high half
                            // first.
                            byte[] exposureBatch = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(begin,
                                    ToupTekCamera.buildGainCommand(12368, exposureLines & 0xffL)),
                                    ToupTekCamera.buildGainCommand(12369, exposureLines >> 8 & 0xffL)),
                                    ToupTekCamera.buildGainCommand(12370, exposureLines >> 16 & 0xffL)),
                                    ToupTekCamera.buildGainCommand(12289, 0L));
                            long frameLength = timing.frameLength;
                            batches[0] = ArraysKt.plus(ArraysKt.plus(exposureBatch,
                                    ToupTekCamera.buildExposureCommand(1280, frameLength >> 16 & 0xffffL)),
                                    ToupTekCamera.buildExposureCommand(1536, frameLength & 0xffffL));
                            // The gain code's two bytes use the same 12289 bracket, in a separate
                            // batch.
                            batches[1] = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ToupTekCamera.buildGainCommand(12289, 1L),
                                    ToupTekCamera.buildGainCommand(12432, gainCode & 0xff)),
                                    ToupTekCamera.buildGainCommand(12433, gainCode >> 8 & 0xff)),
                                    ToupTekCamera.buildGainCommand(12289, 0L));
                            for (byte[] batch : (List<byte[]>) CollectionsKt.listOf(batches)) {
                                int length = batch.length;
                                int timeout = camera.getBitDepth();
                                // Request type 64 is a host-to-device vendor request to the
                                // device. A transferred count different from the batch length,
                                // including a negative error result, refuses the change and skips
                                // the remaining batch.
                                int transferred = connection.controlTransfer(64, 34, 0, 0, batch, length, timeout);
                                if (transferred != batch.length) {
                                    return "register batch refused";
                                }
                            }
                        } else {
                            ToupTekCamera instance = ToupTekCamera.INSTANCE;
                            Pair[] writes = new Pair[13];
                            ExposureRegisters registers = ToupTekCamera.computeTiming(current, exposureUs,
                                    session.timeout, session.attempts, session.closed);
                            long lineTiming = registers.lineTiming;
                            long frameLength = registers.frameLength;
                            long exposureLines = registers.exposureLines;
                            // Each value carries its data byte in the low 8 bits and a selector in
                            // the high byte: gain code 0x0123 gives 0x1423 and 0x1501 for register
                            // 4103.
                            int gainCode = ToupTekCamera.gainIndexFor(gain);
                            Pair beginGain = new Pair(commandRegister, latchOn);
                            Integer gainLow = gainCode & 0xff | 0x1400;
                            Pair gainLowWrite = new Pair(gainRegister, gainLow);
                            Integer gainHigh = gainCode >> 8 & 0xff | 0x1500;
                            Pair gainHighWrite = new Pair(gainRegister, gainHigh);
                            Pair endGain = new Pair(commandRegister, latchOff);
                            Pair beginExposure = new Pair(commandRegister, latchOn);
                            // Exposure bytes use selectors 0x40, 0x41 and 0x42, so 0x012345 lines
                            // gives 0x4045, 0x4123 and 0x4201.
                            Integer exposureLow = (int) (exposureLines & 0xffL) | 0x4000;
                            Pair exposureLowWrite = new Pair(exposureRegister, exposureLow);
                            Integer exposureMid = (int) (exposureLines >> 8 & 0xffL) | 0x4100;
                            Pair exposureMidWrite = new Pair(exposureRegister, exposureMid);
                            Integer exposureHigh = (int) (exposureLines >> 16 & 0xffL) | 0x4200;
                            Pair exposureHighWrite = new Pair(exposureRegister, exposureHigh);
                            Pair endExposure = new Pair(commandRegister, latchOff);
                            // Frame length and line timing are each split into 16-bit halves, high
                            // half first, without selector bytes.
                            Integer frameHighRegister = 16384;
                            Integer frameHigh = (int) (frameLength >> 16 & 0xffffL);
                            Pair frameHighWrite = new Pair(frameHighRegister, frameHigh);
                            Integer frameLowRegister = 20480;
                            Integer frameLow = (int) (frameLength & 0xffffL);
                            Pair frameLowWrite = new Pair(frameLowRegister, frameLow);
                            Integer timingHighRegister = 60421;
                            Integer timingHigh = (int) (lineTiming >> 16 & 0xffffL);
                            Pair timingHighWrite = new Pair(timingHighRegister, timingHigh);
                            Integer timingLowRegister = 60422;
                            Integer timingLow = (int) (lineTiming & 0xffffL);
                            Pair timingLowWrite = new Pair(timingLowRegister, timingLow);
                            // Write order: the gain group between latchOn and latchOff writes to
                            // 4098, then the exposure group in the same way, then frame length,
                            // then line timing.
                            writes[0] = beginGain;
                            writes[1] = gainLowWrite;
                            writes[2] = gainHighWrite;
                            writes[3] = endGain;
                            writes[4] = beginExposure;
                            writes[5] = exposureLowWrite;
                            writes[6] = exposureMidWrite;
                            writes[7] = exposureHighWrite;
                            writes[8] = endExposure;
                            writes[9] = frameHighWrite;
                            writes[10] = frameLowWrite;
                            writes[11] = timingHighWrite;
                            writes[12] = timingLowWrite;
                            for (Pair write : (List<Pair>) CollectionsKt.listOf(writes)) {
                                int address = ((Number) write.getFirst()).intValue();
                                int value = ((Number) write.getSecond()).intValue();
                                ToupTekCamera writer = ToupTekCamera.INSTANCE;
                                // The first unacknowledged write returns its address and value in
                                // hex, and later writes are not sent; for example, a refused
                                // gain-low write reads "write 1007=1423 refused".
                                if (!ToupTekCamera.probeAcknowledged(connection, address, value)) {
                                    return String.format("write %04x=%04x refused",
                                            Arrays.copyOf(new Object[]{Integer.valueOf(address),
                                            Integer.valueOf(value)}, 2));
                                }
                            }
                        }
                        // Reached only after every write was acknowledged, so null reports
                        // success.
                        rangeStatus = null;
                    }
                    return rangeStatus;
                }
            default:
                {
                    StreamingSession streamingSession = (StreamingSession) target;
                    long exposureUs = (Long) o1;
                    int gain = (Integer) o2;
                    int offset = (Integer) o3;
                    Model model = (Model) streamingSession.getFormat();
                    UsbDeviceConnection usb = (UsbDeviceConnection) streamingSession.getConnection();
                    // Exposures outside 1 to 3,000,000 microseconds return the default range
                    // message without sending anything.
                    if (exposureUs > 0L && exposureUs <= 3000000L) {
                        QhyCameras instance = QhyCameras.INSTANCE;
                        // Gain, exposure and offset are sent in that order. The first refused
                        // command returns its own message and the rest are not sent, so earlier
                        // commands stay applied.
                        if (!QhyCameras.sendRawCommand(usb, QhyCameras.gainCommand(model, gain))) {
                            rangeStatus = "gain refused";
                        } else if (!QhyCameras.sendRawCommand(usb, QhyCameras.exposureCommand(exposureUs))) {
                            rangeStatus = "exposure refused";
                        } else if (!QhyCameras.sendRawCommand(usb, QhyCameras.offsetCommand(model, offset))) {
                            rangeStatus = "offset refused";
                        } else {
                            rangeStatus = null;
                        }
                    }
                    return rangeStatus;
                }
        }
    }
}
