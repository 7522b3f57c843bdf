/*
 * Runs one of several three-argument callbacks against the object passed in with it, chosen by a
 * selector that is fixed at construction. Branches 2 to 7 apply a live exposure, gain and offset
 * change to an open camera connection, and each branch handles a different kind of session. Each
 * of these branches first checks the requested values and whether the session allows a live
 * change. It then sends register writes, replayed register sequences or commands over USB in a
 * fixed order, and stops at the first failure. Branches 3 and 5 also guard their work with the
 * session's lock and closed flag, and the other branches forward to the held object.
 */
package ba;

import android.hardware.usb.UsbDeviceConnection;

import kotlin.ranges.RangesKt;

import callback.FutureListener;
import capture.SurfaceEncoder;
import app.device2.Asi174FirmwareCheck;
import device.Asi6200Camera;
import device.AsiUsbFamily;
import app.device2.CameraConfig;
import app.device2.CameraSession;
import app.device2.CameraSession2;
import app.device2.CameraSetupKt;
import device.CaptureSession;
import app.device2.ExposureController;
import device.ExposureProfile;
import app.device2.ExposureTiming;
import device.FrameGeometry;
import device.PlayerOneCatalog;
import app.device2.ProtocolRunner;
import device.QhyEntry;
import device.RegisterSequence;
import app.device2.SensorProfile;
import device.SensorTiming;
import device.StallRecovery;
import device.StreamState;
import app.device2.UsbCameraSession;
import device.UsbTransfer;
import device.Vendor1351Catalog;
import dispatch.CancelHandler;
import link.DeviceLink;
import timing.TimingRegisters;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

// Several callback bodies share this class; a selects the body and b holds the object it works on.
public final class l_2 implements kotlin.jvm.functions.Function3 {
    public final int a;
    public final Object b;

    /**
     * The selector picks the branch in invoke, and any value other than 0 to 7 runs the default
     * branch, which casts b to ka.g_2.
     */
    public l_2(Object target, int selector) {
        this.a = selector;
        this.b = target;
    }

    /**
     * Cases 2 to 7 return null on success or an error string. Cases 0, 8 and the default return
     * Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object first, Object second, Object third) {
        int owner = this.a;
        // Cases 2 and 4 start from replayRangeError. Cases 6 and 7 return rangeError unchanged
        // when the exposure is outside their accepted window.
        String replayRangeError = "requested exposure is outside the supported replay range";
        String rangeError = "requested exposure is outside the supported range";
        kotlin.Unit unitValue = kotlin.Unit.INSTANCE;
        // Each branch casts b to the type it expects, so a selector paired with the wrong target
        // fails with ClassCastException.
        Object nodeObject = this.b;
        switch (owner) {
            case 0:
                CancelHandler scheduler = (CancelHandler) nodeObject;
                // The first argument must be a Throwable or null, and the other two arguments are
                // ignored.
                Throwable cause = (Throwable) first;
                scheduler.invoke(cause);
                break;
            case 1:
                da.j_2 source = (da.j_2) nodeObject;
                ja.d_2 instance = (ja.d_2) first;
                Object value = third;
                // This branch returns the new da.c_2 instead of Unit, and the second argument is
                // not used.
                return new da.c_2(value, source, instance);
            case 2:
                SurfaceEncoder controller = (SurfaceEncoder) nodeObject;
                // The arguments are exposure, gain and offset, and unboxing a null argument throws
                // NullPointerException.
                long exposureNanos = (Long) first;
                int gain = ((Integer) second).intValue();
                int offset = ((Integer) third).intValue();
                CameraConfig config = (CameraConfig) controller.config;
                UsbDeviceConnection usbConnection = (UsbDeviceConnection) controller.connection;
                RegisterSequence currentFormat = (RegisterSequence) controller.format;
                Long pendingExposure = (Long) controller.pendingExposure;
                StreamState state = (StreamState) controller.state;
                Long activeExposure = state.activeExposure;
                // The live path runs only when all of these hold: no exposure is active, and any
                // pending exposure is longer than the request. The config must also have a
                // high-speed sequence, the exposure must fit both the live range and timeoutMs,
                // and a mono camera must be in its default format. Otherwise the change is refused
                // at once.
                if (activeExposure == null && (pendingExposure == null || exposureNanos < pendingExposure.longValue())
                        && config.highSpeedMode != null && PlayerOneCatalog.fitsLiveRange(config, exposureNanos)
                        && exposureNanos <= config.timeoutMs && (!config.isMono || currentFormat == config.defaultMode)) {
                    CameraConfig cfg2 = (CameraConfig) controller.config;
                    if (activeExposure == null && (pendingExposure == null || exposureNanos < pendingExposure.longValue())) {
                        int cameraMode = cfg2.mode;
                        // For modes 17025, 21297 and 22608 the offset must lie within 0 to 1000, 0
                        // to 1500 and 0 to 250 respectively, and any other mode accepts any
                        // offset. For example, mode 21297 with offset 1600 yields the offset
                        // message.
                        boolean hasGain = (cameraMode != 17025 && cameraMode != 21297 && cameraMode != 22608) || (offset >= 0 && offset <= (cameraMode != 17025 ? cameraMode != 21297 ? cameraMode != 22608 ? 0 : 250 : 1500 : 1000));
                        if (!hasGain) {
                            replayRangeError = "offset outside the supported range";
                        } else if (PlayerOneCatalog.fitsLiveRange(cfg2, exposureNanos)) {
                            if (cfg2.isMono && currentFormat != cfg2.defaultMode) {
                                replayRangeError = "live change not measured in this framing";
                            } else {
                                RegisterSequence liveFormat = cfg2.highSpeedMode;
                                if (liveFormat == null) {
                                    replayRangeError = "this camera has no live sequence";
                                } else if (exposureNanos > cfg2.timeoutMs) {
                                    replayRangeError = "beyond the live sequence's exposure";
                                } else {
                                    // The new state takes state.a, then the requested exposure and
                                    // gain, then state.b through state.m unchanged.
                                    StreamState replayState = new StreamState(state.a, exposureNanos, gain, state.b, state.c, state.d, state.e, state.f, state.g, state.h, state.i, state.j, state.k, state.l, state.m);
                                    com.mapbox.maps.h_2 streamer = new com.mapbox.maps.h_2(replayState, 19);
                                    FutureListener dropFrame = new FutureListener(replayState, 23);
                                    StallRecovery restartAfterUsbStall = new StallRecovery(10);
                                    // Every block of the live sequence is replayed, from 0 through
                                    // blockCount - 1, so a five-block sequence replays blocks 0 to
                                    // 4.
                                    int lastIndex = liveFormat.blockCount - 1;
                                    UsbTransfer syncKernelSize = new UsbTransfer(usbConnection, 4);
                                    // replay returns null on success or an error string, which
                                    // becomes the result. Both callbacks built above receive the
                                    // replay state.
                                    replayRangeError = liveFormat.replay(syncKernelSize, streamer, 0, lastIndex, restartAfterUsbStall, dropFrame);
                                    if (replayRangeError == null) {
                                        int replayMode = cfg2.mode;
                                        // The offset is written only after a clean replay and only
                                        // for the three modes that have an offset limit, and an
                                        // error from that write is returned as is.
                                        if (replayMode == 17025 || replayMode == 21297 || replayMode == 22608) {
                                            replayRangeError = PlayerOneCatalog.programOffset(usbConnection, replayMode, offset, state.c, state.j);
                                            if (replayRangeError != null) {
                                                return replayRangeError;
                                            }
                                        }
                                        replayRangeError = null;
                                    }
                                }
                            }
                        }
                    } else {
                        replayRangeError = "timed exposure changes require restart";
                    }
                } else {
                    replayRangeError = "beyond the live sequence";
                }
                return replayRangeError;
            case 3:
                CameraSession2 controller2 = (CameraSession2) nodeObject;
                long exposureNanos2 = (Long) first;
                int gain2 = ((Integer) second).intValue();
                int offset2 = ((Integer) third).intValue();
                Asi6200Camera camera = controller2.camera;
                ReentrantLock lock = controller2.lock;
                AtomicBoolean closed = controller2.closed;
                // A closed session is refused before any range or lock check.
                if (closed.get()) {
                    return "ASI6200 session is closed";
                }
                // Accepted exposures run from 32 up to and including 2000000000, and anything else
                // falls through to the range message at the end.
                if (32 <= exposureNanos2 && exposureNanos2 < 2000000001) {
                    // Only short exposures change live, so long-exposure mode or a request of
                    // 1000000 or more needs a restart.
                    if (controller2.longExposureMode) {
                        return "ASI6200 exposure mode requires restart";
                    }
                    if (exposureNanos2 >= 1000000) {
                        return "ASI6200 exposure mode requires restart";
                    }
                    // tryLock does not wait, so while another thread holds the session lock this
                    // call returns the busy message at once.
                    if (!lock.tryLock()) {
                        return "ASI6200 exposure is busy; restart required";
                    }
                    try {
                        // closed is checked again under the lock because the session may close
                        // between the first check and acquiring the lock.
                        if (closed.get() || !camera.running) {
                            replayRangeError = "ASI6200 session requires restart";
                        } else {
                            // Exposure, gain and offset are set in that order, each only if the
                            // previous step returned null, and the first error ends the chain.
                            replayRangeError = camera.controls.setExposure(exposureNanos2);
                            if (replayRangeError == null) {
                                replayRangeError = camera.controls.setGain(gain2);
                                if (replayRangeError == null) {
                                    replayRangeError = camera.controls.setOffset(offset2);
                                }
                            }
                        }
                        return replayRangeError;
                    } finally {
                        // The lock is released on every exit from the try, including the return
                        // and any exception.
                        lock.unlock();
                    }
                }
                return "ASI6200 exposure is outside the supported range";
            case 4:
                UsbCameraSession controller3 = (UsbCameraSession) nodeObject;
                long exposureNanos3 = (Long) first;
                int gain3 = ((Integer) second).intValue();
                int offset3 = ((Integer) third).intValue();
                UsbDeviceConnection connection = controller3.connection;
                ExposureController exposureController = controller3.settings;
                kotlin.Lazy catalogHolder = CameraSetupKt.profiles;
                ExposureProfile exposureProfile = controller3.profile;
                // An exposure outside the profile's range returns the default replay-range message
                // untouched.
                if (!CameraSetupKt.isExposureInRange(exposureProfile, exposureNanos3)) {
                    return replayRangeError;
                }
                // A restricted profile allows a live change only for one index and pipeIndex pair,
                // only when the last timing is not in long mode, and only for short exposures.
                // Every failed test returns the same restart message.
                if (exposureProfile.liveRestricted) {
                    if (controller3.index != 1936 || controller3.pipeIndex != 1216) {
                        return "ASI174 exposure changes require restart";
                    }
                    if (exposureController != null) {
                        ExposureTiming timing = exposureController.lastTiming;
                        if (timing != null && timing.longMode) {
                            return "ASI174 exposure changes require restart";
                        }
                    }
                    if (exposureNanos3 >= 4000000) {
                        return "ASI174 exposure changes require restart";
                    }
                    // Both values are truncated to whole thousands before the comparison. For
                    // example, an exposure of 2500999 against a timeout of 2500000 compares 2500
                    // with 2500 and passes.
                    long timeoutMicros = controller3.timeoutNanos / 1000;
                    long exposureMicros = exposureNanos3 / 1000;
                    if (exposureMicros > timeoutMicros) {
                        return "ASI174 exposure changes require restart";
                    }
                    // Without an exposure controller the live limit drops to 100000.
                    if (exposureController == null && exposureNanos3 > 100000) {
                        return "ASI174 exposure changes require restart";
                    }
                }
                FrameGeometry oldGeometry = controller3.geometry;
                // The new geometry keeps the profile, size, bit depth and row stride, and takes
                // the requested exposure, gain and offset.
                FrameGeometry formatFrameGeometry = new FrameGeometry(oldGeometry.profile, oldGeometry.width, oldGeometry.height, exposureNanos3, gain3, offset3, oldGeometry.bitDepth, oldGeometry.rowStride);
                if (exposureController != null) {
                    Object firmwareKeys = Asi174FirmwareCheck.firmwareKeys;
                    UsbTransfer writeRegister = new UsbTransfer(connection, 0);
                    // Gain is clamped to 0 to 400 and offset to 0 to 240. A gain of 300 is written
                    // as low byte 44 and high byte 1, and an offset of 500 is written as 240.
                    int gainUnits = RangesKt.coerceIn(formatFrameGeometry.gain, 0, 400);
                    int offsetUnits = RangesKt.coerceIn(formatFrameGeometry.offset, 0, 240);
                    boolean result = false;
                    try {
                        // Register 524 is set to 1 before the gain bytes and back to 0 after them,
                        // and the offset's high byte goes before its low byte.
                        Asi174FirmwareCheck.writeCheckRegister(writeRegister, 524, 1);
                        Asi174FirmwareCheck.writeCheckRegister(writeRegister, 1028, gainUnits & 0xFF);
                        Asi174FirmwareCheck.writeCheckRegister(writeRegister, 1029, gainUnits >>> 8);
                        Asi174FirmwareCheck.writeCheckRegister(writeRegister, 524, 0);
                        Asi174FirmwareCheck.writeCheckRegister(writeRegister, 1113, offsetUnits >>> 8);
                        Asi174FirmwareCheck.writeCheckRegister(writeRegister, 1112, offsetUnits & 0xFF);
                        result = true;
                    } catch (Exception e) {
                        // If any write throws, 524 is reset to 0 so it is not left at 1, any
                        // failure of that reset is discarded, and the branch reports the
                        // programming failure.
                        try {
                            Asi174FirmwareCheck.writeCheckRegister(writeRegister, 524, 0);
                        } catch (Throwable th) {
                            kotlin.ResultKt.createFailure(th);
                        }
                    }
                    if (result) {
                        replayRangeError = null;
                    } else {
                        replayRangeError = "ASI174 gain/offset programming failed";
                    }
                    // The exposure is programmed only after gain and offset succeed, and its
                    // result is returned.
                    if (replayRangeError == null) {
                        replayRangeError = exposureController.programExposure(exposureNanos3);
                    }
                } else {
                    RegisterSequence configuredFormat = controller3.format;
                    com.mapbox.maps.h_2 updateGeometry = new com.mapbox.maps.h_2(formatFrameGeometry, 16);
                    int start = configuredFormat.liveStart;
                    // The live block range must start at 0 or above and end before blockCount. For
                    // example, liveStart 2 and liveEnd 4 with 5 blocks passes, but liveEnd 5
                    // fails.
                    if (start < 0 || configuredFormat.liveEnd >= configuredFormat.blockCount) {
                        replayRangeError = "this camera has no live settings block";
                    } else {
                        StallRecovery restartAfterUsbStall2 = new StallRecovery(10);
                        UsbTransfer syncKernelSize2 = new UsbTransfer(connection, 4);
                        // Only the live blocks are replayed, and replay's null-or-error result is
                        // returned directly.
                        return configuredFormat.replay(syncKernelSize2, updateGeometry, start, configuredFormat.liveEnd, restartAfterUsbStall2, null);
                    }
                }
                return replayRangeError;
            case 5:
                CameraSession controller4 = (CameraSession) nodeObject;
                long exposureNanos4 = (Long) first;
                int gain4 = ((Integer) second).intValue();
                int offset4 = ((Integer) third).intValue();
                ReentrantLock robolectric = controller4.lock;
                AtomicBoolean registers = controller4.closed;
                if (registers.get()) {
                    return "camera session is closed";
                }
                // Only gain and offset can change live here, so any exposure other than lastSeen
                // requires a restart.
                if (exposureNanos4 != controller4.lastSeen) {
                    return "exposure change requires restart";
                }
                // The lock is non-blocking, so a concurrent holder makes this call return the busy
                // message instead of waiting.
                if (!robolectric.tryLock()) {
                    return "camera is busy";
                }
                try {
                    // The closed flag is checked again under the lock, since the session can close
                    // between the first check and tryLock.
                    if (registers.get()) {
                        replayRangeError = "camera session is closed";
                    } else {
                        ProtocolRunner stateStore = controller4.state;
                        // All three settings go as Double values in one apply request whose result
                        // is returned, and the finally block still releases the lock.
                        kotlin.Pair[] settings = {new kotlin.Pair("exposureUs", Double.valueOf((double) exposureNanos4)), new kotlin.Pair("gain", Double.valueOf((double) gain4)), new kotlin.Pair("offset", Double.valueOf((double) offset4))};
                        return ProtocolRunner.request(stateStore, "apply", kotlin.collections.MapsKt.mapOf(settings), null, 4);
                    }
                    return replayRangeError;
                } finally {
                    robolectric.unlock();
                }
            case 6:
                CaptureSession controller5 = (CaptureSession) nodeObject;
                long exposureNanos5 = (Long) first;
                int gain5 = ((Integer) second).intValue();
                // These boxed constants serve as register addresses (4103, 4100 and 4098) and as
                // the fixed values written to 4098 (13312 and 13313).
                Integer modeValue = 4103;
                Integer offsetValue = 4100;
                Integer modeValueHigh = 4098;
                Integer regionStart = 13312;
                Integer modeValueLow = 13313;
                SensorProfile profile = (SensorProfile) controller5.profile;
                UsbDeviceConnection connection2 = (UsbDeviceConnection) controller5.connection;
                // Only exposures above 0 and at most 3000000 are applied, and any other value
                // returns the range message without touching the device.
                if (exposureNanos5 > 0 && exposureNanos5 <= 3000000) {
                    // Profiles with protocol 2 take the byte-batch path, and all other profiles
                    // take single register writes.
                    if (((SensorProfile) controller5.profile).protocol != 2) {
                        Vendor1351Catalog bulkBatches = Vendor1351Catalog.INSTANCE;
                        kotlin.Pair[] blockWrites = new kotlin.Pair[13];
                        // timing derives the phase, frame and reset values from the profile, the
                        // exposure and the session's a, c and b.
                        SensorTiming registers2 = Vendor1351Catalog.timing((SensorProfile) controller5.profile, exposureNanos5, controller5.a, controller5.c, controller5.b);
                        long phase = registers2.phase;
                        long frame = registers2.frame;
                        long reset = registers2.reset;
                        int gainValue = Vendor1351Catalog.gainValue(gain5);
                        // Writes of 13313 and 13312 to 4098 bracket the gain pair and the reset
                        // triple. Each gain or reset write carries one byte in its low eight bits
                        // under a fixed upper part, so a gain value of 300 gives 5164 (5120 | 44)
                        // and 5377 (5376 | 1).
                        blockWrites[0] = new kotlin.Pair(modeValueHigh, modeValueLow);
                        blockWrites[1] = new kotlin.Pair(modeValue, Integer.valueOf(gainValue & 255 | 5120));
                        blockWrites[2] = new kotlin.Pair(modeValue, Integer.valueOf(5376 | (gainValue >> 8 & 255)));
                        blockWrites[3] = new kotlin.Pair(modeValueHigh, regionStart);
                        blockWrites[4] = new kotlin.Pair(modeValueHigh, modeValueLow);
                        blockWrites[5] = new kotlin.Pair(offsetValue, Integer.valueOf(16384 | ((int) (reset & 255))));
                        blockWrites[6] = new kotlin.Pair(offsetValue, Integer.valueOf(16640 | ((int) (reset >> 8 & 255))));
                        blockWrites[7] = new kotlin.Pair(offsetValue, Integer.valueOf(16896 | ((int) (reset >> 16 & 255))));
                        blockWrites[8] = new kotlin.Pair(modeValueHigh, regionStart);
                        // frame and phase are split into 16-bit halves with the high half first,
                        // so a frame of 70000 writes 1 to 16384 and 4464 to 20480.
                        blockWrites[9] = new kotlin.Pair(16384, Integer.valueOf((int) (65535 & frame >> 16)));
                        blockWrites[10] = new kotlin.Pair(20480, Integer.valueOf((int) (frame & 65535)));
                        blockWrites[11] = new kotlin.Pair(60421, Integer.valueOf((int) (65535 & phase >> 16)));
                        blockWrites[12] = new kotlin.Pair(60422, Integer.valueOf((int) (phase & 65535)));
                        // Writes go in list order, and the first refused write stops the rest.
                        Iterator writes = kotlin.collections.CollectionsKt.listOf(blockWrites).iterator();
                        while (true) {
                            if (!writes.hasNext()) {
                                break;
                            }
                            kotlin.Pair write = (kotlin.Pair) writes.next();
                            int registerAddress = ((Number) write.getFirst()).intValue();
                            int registerValue = ((Number) write.getSecond()).intValue();
                            Vendor1351Catalog catalog = Vendor1351Catalog.INSTANCE;
                            if (!Vendor1351Catalog.writeRegister(connection2, registerAddress, registerValue)) {
                                // The message shows the address and value as four lowercase hex
                                // digits, so address 4103 with value 5164 gives "write 1007=142c
                                // refused".
                                return String.format("write %04x=%04x refused", Arrays.copyOf(new Object[]{Integer.valueOf(registerAddress), Integer.valueOf(registerValue)}, 2));
                            }
                        }
                    } else {
                        Vendor1351Catalog stateBatches = Vendor1351Catalog.INSTANCE;
                        byte[][] batches = new byte[2][];
                        TimingRegisters exposureRegisters = Vendor1351Catalog.stateTiming((SensorProfile) controller5.profile, exposureNanos5, controller5.a);
                        int stateGain = Vendor1351Catalog.stateGain(profile, gain5);
                        // The first batch writes the three shutter bytes between writes of 1 and 0
                        // to 12289, then writes the frame length as a high 16-bit word and a low
                        // 16-bit word.
                        batches[0] = kotlin.collections.ArraysKt.plus(kotlin.collections.ArraysKt.plus(kotlin.collections.ArraysKt.plus(kotlin.collections.ArraysKt.plus(kotlin.collections.ArraysKt.plus(kotlin.collections.ArraysKt.plus(Vendor1351Catalog.byteWrite(12289, 1), Vendor1351Catalog.byteWrite(12368, (long) ((int) (exposureRegisters.shutter & 255)))), Vendor1351Catalog.byteWrite(12369, (long) ((int) ((exposureRegisters.shutter >> 8) & 255)))), Vendor1351Catalog.byteWrite(12370, (long) ((int) ((exposureRegisters.shutter >> 16) & 255)))), Vendor1351Catalog.byteWrite(12289, 0)), Vendor1351Catalog.wordWrite(1280, (long) ((int) ((exposureRegisters.frameLength >> 16) & 65535)))), Vendor1351Catalog.wordWrite(1536, (long) ((int) (exposureRegisters.frameLength & 65535))));
                        // The second batch writes the state gain's low and high bytes inside the
                        // same 12289 bracket.
                        batches[1] = kotlin.collections.ArraysKt.plus(kotlin.collections.ArraysKt.plus(kotlin.collections.ArraysKt.plus(Vendor1351Catalog.byteWrite(12289, 1), Vendor1351Catalog.byteWrite(12432, stateGain & 255)), Vendor1351Catalog.byteWrite(12433, (stateGain >> 8) & 255)), Vendor1351Catalog.byteWrite(12289, 0));
                        Iterator writes2 = kotlin.collections.CollectionsKt.listOf(batches).iterator();
                        while (true) {
                            if (!writes2.hasNext()) {
                                break;
                            }
                            byte[] write2 = (byte[]) writes2.next();
                            // Each batch is sent as one vendor host-to-device control transfer
                            // (request type 64), with readDelay as the timeout. Any return other
                            // than the full length, including a negative error, refuses the
                            // change, and the gain batch is not sent when the first batch fails.
                            if (connection2.controlTransfer(64, 34, 0, 0, write2, write2.length, profile.readDelay) != write2.length) {
                                return "register batch refused";
                            }
                        }
                    }
                    // Execution reaches this point only after every write or batch succeeded.
                    rangeError = null;
                }
                return rangeError;
            case 7:
                DeviceLink controller6 = (DeviceLink) nodeObject;
                long exposureNanos6 = (Long) first;
                int gain6 = ((Integer) second).intValue();
                int offset5 = ((Integer) third).intValue();
                QhyEntry camera2 = (QhyEntry) controller6.entry;
                UsbDeviceConnection connection3 = (UsbDeviceConnection) controller6.connection;
                // The exposure window matches case 6, above 0 and at most 3000000, and any other
                // value returns the range message.
                if (exposureNanos6 > 0 && exposureNanos6 <= 3000000) {
                    AsiUsbFamily family = AsiUsbFamily.INSTANCE;
                    // The gain, exposure and offset commands go in that order, each only after the
                    // previous one is accepted, and the first refusal names the setting that
                    // failed.
                    if (!AsiUsbFamily.send(connection3, AsiUsbFamily.gainCommand(camera2, gain6))) {
                        rangeError = "gain refused";
                    } else if (!AsiUsbFamily.send(connection3, AsiUsbFamily.exposureCommand(exposureNanos6))) {
                        rangeError = "exposure refused";
                    } else if (!AsiUsbFamily.send(connection3, AsiUsbFamily.offsetCommand(camera2, offset5))) {
                        rangeError = "offset refused";
                    } else {
                        rangeError = null;
                    }
                }
                return rangeError;
            case 8:
                ka.c_2 listener = (ka.c_2) nodeObject;
                // Sets the listener's h value to null before calling its a with null, and all
                // three arguments are ignored.
                ka.c_2.h.set(listener, null);
                listener.a(null);
                break;
            default:
                // Every selector without its own case lands here and only calls c on the held
                // object.
                ka.g_2 advance = (ka.g_2) nodeObject;
                advance.c();
                break;
        }
        return unitValue;
    }

    /**
     * Fixes the selector at 8, so invoke runs the branch that clears h and calls a on this
     * listener.
     */
    public l_2(ka.c_2 listener, ka.b_2 signalContinuation) {
        this.a = 8;
        this.b = listener;
    }
}
