/*
 * Derives, for one capture, the frame size in bytes, a clamped exposure and quality, a gain value
 * and a two-number timing pair. The inputs are a CameraProfile and the requested size, duration
 * and bit depth. The profile chooses one of three calculations: line timing, a timing table
 * through AsiSdk.timingFor, or the profile's own line time and offsets. Invalid inputs in the
 * first two paths throw IllegalArgumentException before the object is complete. All fields are
 * final and set once here.
 */
package app.device2;

import kotlin.ranges.RangesKt;

import java.util.List;

public final class FrameGeometry {
    public final CameraProfile profile;
    public final int bitDepth;
    public final int rowStride;
    public final int width;
    public final int height;
    public final int frameBytes;
    public final int[] levels;
    public final int exposure;
    public final int fullScale;
    public final int gain;
    public final int quality;
    public final int cropX;
    public final int cropY;

    public FrameGeometry(CameraProfile cameraProfile, int width, int height, long duration, int exposure, int quality, int bitDepth, int rowStride) {
        int gainStep = cameraProfile.gainStep;
        boolean usesTimingTable = cameraProfile.usesTimingTable;
        this.profile = cameraProfile;
        this.bitDepth = bitDepth;
        this.rowStride = rowStride;
        this.width = width;
        this.height = height;
        boolean usesLineTiming = cameraProfile.usesLineTiming;
        int bytes;
        if (usesLineTiming) {
            List models = LineTimingCameras.models;
            // Line-timing profiles accept only 8 or 16 bits, and the byte count then scales with
            // depth: 16 bits at 1000 by 1000 gives 2 * 1000000 / 4 = 500000.
            if (bitDepth != 8 && bitDepth != 16) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            int pixels = width * height;
            bytes = bitDepth / 8 * pixels / 4;
        } else {
            // Other profiles ignore bitDepth here, so the same 1000 by 1000 frame gives 250000.
            bytes = width * height / 4;
        }
        this.frameBytes = bytes;
        this.levels = cameraProfile.levels;
        if (usesLineTiming) {
            // Only line-timing and timing-table profiles pass exposure through coerceIn; all other
            // profiles keep the value as given.
            exposure = RangesKt.coerceIn(exposure, 0, 600);
        } else if (usesTimingTable) {
            exposure = RangesKt.coerceIn(exposure, 0, 400);
        }
        this.exposure = exposure;
        int threshold = cameraProfile.highGainThreshold;
        // fullScale is 1 when the clamped exposure reaches highGainThreshold, and 0 otherwise.
        this.fullScale = this.exposure >= threshold ? 1 : 0;
        int gainValue = exposure;
        // Timing-table profiles use the clamped exposure directly as the gain. Other profiles
        // subtract the low or high offset, chosen by the same threshold, and divide by gainStep
        // with integer division: exposure 300, offset 100 and step 4 give 50, and a gainStep of 0
        // throws ArithmeticException.
        if (!usesTimingTable) {
            if (this.exposure >= threshold) {
                gainValue = (this.exposure - cameraProfile.highGainOffset) / gainStep;
            } else {
                gainValue = (this.exposure - cameraProfile.lowGainOffset) / gainStep;
            }
        }
        this.gain = gainValue;
        // Quality is limited to 0 to 200 for line timing and to 0 to 240 for timing tables, and
        // kept as given otherwise.
        this.quality = usesLineTiming ? RangesKt.coerceIn(quality, 0, 200) : usesTimingTable ? RangesKt.coerceIn(quality, 0, 240) : quality;
        kotlin.Pair pair;
        if (usesLineTiming) {
            List models = LineTimingCameras.models;
            // Line timing accepts durations from 32 to 900000 and heights from 2 to 3552; any
            // other value fails the requirement.
            if (32L > duration || duration >= 900001L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (2 > height || height >= 3553) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            int lines = height + 60;
            // For example, height 1000 gives 1060 lines and a threshold of 9328. Duration 20000
            // gives 2272, which is past the threshold, so the pair is (2280, 8). Duration 4400
            // gives 500 and a second value of 1052 - 500 = 552 before coerceIn.
            int durationLines = (int) (duration / 8.8f);
            if (duration > (int) (lines * 8.8f)) {
                pair = new kotlin.Pair(durationLines + 8, 8);
            } else {
                int maxOffset = height + 52;
                pair = new kotlin.Pair(lines, RangesKt.coerceIn(maxOffset - durationLines, 8, maxOffset));
            }
        } else if (usesTimingTable) {
            Object timingTables = TableTimingCameras.instance;
            if (bitDepth != 8 && bitDepth != 16) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // 8-bit and 16-bit frames pass different first arguments to timingFor, and the
            // returned lines and offset become the pair unchanged.
            ExposureTiming timing = AsiSdk.timingFor(bitDepth == 8 ? 287 : 362, 1254, duration);
            pair = new kotlin.Pair(timing.lines, timing.offset);
        } else {
            kotlin.Lazy profiles = CameraSetupKt.profiles;
            double lineTime = cameraProfile.lineTime;
            double baseOffset = cameraProfile.baseOffset;
            Double altOffset = cameraProfile.altOffset;
            int minLines = height + cameraProfile.extraLines;
            int margin = cameraProfile.minMargin;
            double durationLines = duration / lineTime;
            int offsetLines = (int) Math.round(baseOffset + durationLines);
            // For example, height 1000 with extraLines 20, margin 4, lineTime 10, baseOffset 0 and
            // duration 5000 gives offsetLines 500; 504 is not above 1020, so the pair is (1020,
            // 520). Duration 12000 gives 1200, and without altOffset the pair is (1204, 4).
            if (altOffset != null && offsetLines + margin > minLines) {
                pair = new kotlin.Pair((int) Math.floor(altOffset + durationLines) + margin, margin);
            } else {
                // In this branch the second value is total minus offsetLines, so it is never below
                // margin.
                int total = Math.max(minLines, margin + offsetLines);
                pair = new kotlin.Pair(total, total - offsetLines);
            }
        }
        // cropX and cropY take the pair's first and second numbers, whichever branch built the
        // pair.
        this.cropX = ((Number) pair.getFirst()).intValue();
        this.cropY = ((Number) pair.getSecond()).intValue();
    }
}
