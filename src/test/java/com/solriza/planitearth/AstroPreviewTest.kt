/*
 * Runs the live view of the astro camera channel against streaming USB fakes and checks what
 * reaches the camera and what comes back to Dart. Each test first puts a profile or catalogue
 * record in place for a fake's vendor and product, then attaches the fake through attach so the
 * After hook can halt it. previewStart opens the camera, sends its setup and starts a read loop
 * whose frames reach Dart as onPreviewFrame messages. Later calls such as previewApply,
 * frameSample, the replay buffer and recording act on that running stream. They are checked
 * against the fake's register writes, commands and frame bytes. The After hook stops the preview
 * before the fakes, so no read loop is left on a fake that has quit.
 */
package com.solriza.planitearth

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [FakeUsbConnectionShadow::class, FakeUsbManagerShadow::class, FakeUsbRequestShadow::class, FakeUsbDeviceShadow::class])
class AstroPreviewTest : AstroChannelBench() {
    /**
     * Every fake attached through attach, so stop can end each one's streaming after the test.
     */
    private val cameras = ArrayList<StreamingFake>()

    @After
    fun stop() {
        // Stopped first so the bridge's read loop ends before the fakes stop sending.
        dart.call(channel, "previewStop")
        cameras.forEach { it.run(false) }
    }

    private fun <T : StreamingFake> attach(camera: T): T {
        cameras += camera
        UsbBench.attach(camera)
        return camera
    }

    // A 64x32 ToupTek camera whose frames hold 10 + x + 4y at each pixel, 200 at the top-left pixel of each 2x2 cell.
    private fun toupTek(): ToupTekFake {
        // The profile is keyed by vendor and product, so it must be cached before the fake is
        // attached and discovered.
        ProfileParser.cache = mapOf((0x0547 to 0x7001) to ToupTekFake.profile(0x7001, 64, 32))
        return attach(ToupTekFake()).apply {
            // Pixel i is at x = i % 64, y = i / 64. For example, pixel 69 (x 5, y 1) holds 10 + 5
            // + 4 = 19, and pixel 128 (x 0, y 2) holds 200. The largest other value is 10 + 63 +
            // 124 = 197, so every value fits in an unsigned byte.
            frame = ByteArray(64 * 32) { i -> if (i % 2 == 0 && i / 64 % 2 == 0) 200.toByte() else (10 + i % 64 + 4 * (i / 64)).toByte() }
        }
    }

    /**
     * Reads the onPreviewFrame messages sent so far; it is called again inside waitFor loops
     * because messages keep arriving.
     */
    private fun frames() = dart.sent(channel).filter { it.method == "onPreviewFrame" }.map { it.arguments as Map<*, *> }

    /** Checks that each row frameSample took is [width] bytes of [frame] from column [left] of row [top] + row; answers the rows. */
    private fun assertSampledRows(frame: ByteArray, width: Int, frameWidth: Int = width, top: Int = 0, left: Int = 0): List<*> {
        // frameSample packs the chosen rows back to back, width bytes each, and lists in rows
        // their row numbers within the streamed window.
        val sample = dart.call(channel, "frameSample").value as Map<*, *>
        val bytes = sample["bytes"] as ByteArray
        return (sample["rows"] as List<*>).onEachIndexed { i, row ->
            val start = (top + row as Int) * frameWidth + left
            assertArrayEquals("row $row", frame.copyOfRange(start, start + width), bytes.copyOfRange(i * width, i * width + width))
        }
    }

    @Test
    fun theLiveViewStreamsSamplesAppliesAndReadsATouptekCamera() {
        val camera = toupTek()
        val started = dart.call(channel, "previewStart", mapOf("exposureUs" to 860, "gain" to 1000, "format" to 0))
        val report = started.value as Map<*, *>
        assertEquals("${started.message} $report", "streaming", report["stage"])
        // frameBytes is 64 x 32 = 2048, one byte a pixel, and the driver accepts later changes
        // live.
        assertEquals(listOf(64, 32, 2048L, true), listOf(report["width"], report["height"], report["frameBytes"], report["canApplyLive"]))
        // The exposure's line count (1000 - 860 us * 20 / 172) went out in the setup's register write.
        assertEquals(0x4000 or (900 and 0xff), camera.writes(0x1004).single())

        // The read loop runs on its own, so the test waits for its first frame message.
        waitFor { frames().isNotEmpty() }
        val preview = frames().first()
        assertEquals(listOf(64, 32), listOf(preview["width"], preview["height"]))
        val jpeg = preview["jpeg"] as ByteArray
        // The preview is a JPEG at the sensor's full size.
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(listOf(64, 32), listOf(picture.width, picture.height))
        // The brightest cell position is the top-left one at 200 of 255.
        assertEquals(200 / 255.0, (preview["channelPeaks"] as DoubleArray)[0], 1e-9)

        // Twelve rows are sampled, spread from the first row, 0, to the last, 31.
        assertEquals(listOf(0, 2, 5, 8, 11, 14, 16, 19, 22, 25, 28, 31), assertSampledRows(camera.frame, 64))

        // 1720 us leaves 800 lines: its three bytes go to 0x1004, and gain 1000% is 20 dB (index 200) at 0x1007.
        assertEquals(mapOf("applied" to true), dart.call(channel, "previewApply", mapOf("exposureUs" to 1720, "gain" to 1000, "offset" to 0)).value)
        // Exposure 1720 us gives 1000 - 1720 * 20 / 172 = 800 lines, 0x320. Its low, middle and
        // high bytes 0x20, 0x03 and 0x00 go out tagged 0x40, 0x41 and 0x42, after the setup's
        // single write.
        assertEquals(listOf(0x4020, 0x4103, 0x4200), camera.writes(0x1004).drop(1))
        // Index 200 is 0xC8, 0x00, sent as the two writes 0x14C8 and 0x1500.
        assertEquals(listOf(0x1400 or 200, 0x1500), camera.writes(0x1007))
        assertEquals(25.0, (dart.call(channel, "previewReadings").value as Map<*, *>)["temperatureC"])

        assertEquals(null, dart.call(channel, "previewStop").code)
        // previewStop ends the fake's streaming; with no stream live, a later apply is an error.
        assertEquals(false, camera.streaming)
        assertTrue(dart.call(channel, "previewApply", mapOf("exposureUs" to 1720)).code != null)
    }

    @Test
    fun aColourCameraIsShownInColourAndRecordedAsItsMosaic() {
        // An RGGB (8) sensor whose red, green and blue sites hold 200, 100 and 50.
        ProfileParser.cache = mapOf((0x0547 to 0x7001) to ToupTekFake.profile(0x7001, 64, 32, serColorId = 8))
        // Even x with even y are red sites at 200, odd x with odd y are blue at 50, and the rest
        // are green at 100.
        attach(ToupTekFake()).frame = ByteArray(64 * 32) { i ->
            val (x, y) = i % 64 to i / 64
            (if (x % 2 == 0 && y % 2 == 0) 200 else if (x % 2 == 1 && y % 2 == 1) 50 else 100).toByte()
        }
        dart.call(channel, "previewStart", mapOf("exposureUs" to 860))
        waitFor { frames().isNotEmpty() }
        // One colour pixel a 2x2 cell, sampled at every pixel of the 64x32 view.
        val jpeg = frames().first()["jpeg"] as ByteArray
        val pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).getPixel(20, 10)
        // The 8-level tolerance allows for JPEG loss in the decoded colour.
        listOf(200 to Color.red(pixel), 100 to Color.green(pixel), 50 to Color.blue(pixel)).forEach { (want, got) ->
            assertTrue("$want ~ $got", Math.abs(want - got) <= 8)
        }
        // limitFrames 1 ends the recording by itself after one frame and reports it in onRecorded.
        val path = (dart.call(channel, "previewRecordStart", mapOf("limitFrames" to 1)).value as Map<*, *>)["path"] as String
        waitFor { dart.sent(channel).any { it.method == "onRecorded" } }
        val (header, bytes) = ser(path)
        // The SER keeps the raw mosaic: colour id 8, 64 x 32, one frame.
        assertEquals(listOf(8, 64, 32, 1), listOf(header.getInt(18), header.getInt(26), header.getInt(30), header.getInt(38)))
        // Offsets 178 and 179 are pixels (0,0) and (1,0), and 178 + 64 and 178 + 65 are (0,1) and
        // (1,1): red, green, green, blue.
        assertEquals(listOf(200, 100, 100, 50), listOf(bytes[178], bytes[179], bytes[178 + 64], bytes[178 + 65]).map { it.toInt() and 255 })
    }

    private fun ser(path: String): Pair<ByteBuffer, ByteArray> {
        val bytes = File(path).readBytes()
        // SER header fields are little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN) to bytes
    }

    @Test
    fun theLiveViewRecordsSerFilesWithItsReplayBuffer() {
        val camera = toupTek()
        assertEquals("streaming", (dart.call(channel, "previewStart", mapOf("exposureUs" to 860)).value as Map<*, *>)["stage"])
        // 2047 bytes is less than one 2048-byte frame, so there is no slot. 3 x 2048 + 100 = 6244
        // gives 3 whole slots, and the remainder goes unused.
        assertEquals(mapOf("slots" to 0), dart.call(channel, "previewSetReplayBuffer", mapOf("bytes" to 2047)).value)
        assertEquals(mapOf("slots" to 3), dart.call(channel, "previewSetReplayBuffer", mapOf("bytes" to 3 * 2048 + 100)).value)
        // Waits until a frame message reports all three slots filled.
        waitFor { frames().any { it["buffered"] == 3 && it["bufferSlots"] == 3 } }

        // A 5-frame recording starts with the 3 buffered frames and ends itself, telling Dart.
        val first = dart.call(channel, "previewRecordStart", mapOf("replay" to true, "limitFrames" to 5)).value as Map<*, *>
        waitFor { dart.sent(channel).any { it.method == "onRecorded" } }
        val recorded = dart.sent(channel).single { it.method == "onRecorded" }.arguments as Map<*, *>
        // stoppedBecause is null because the frame limit ended the recording.
        assertEquals(listOf(first["path"], 5, null), listOf(recorded["path"], recorded["frames"], recorded["stoppedBecause"]))
        val (header, bytes) = ser(first["path"] as String)
        assertEquals(listOf(64, 32, 8, 5), listOf(header.getInt(26), header.getInt(30), header.getInt(34), header.getInt(38)))
        // A 178-byte header, five 2048-byte frames, and an 8-byte timestamp per frame after them.
        assertEquals(178 + 5 * 2048 + 5 * 8, bytes.size)
        // The first frame came from the replay buffer and matches the fake's frame.
        assertArrayEquals(camera.frame, bytes.copyOfRange(178, 178 + 2048))

        // One without a limit runs until Dart stops it; the header counts what was written.
        val second = dart.call(channel, "previewRecordStart").value as Map<*, *>
        // Only one recording runs at a time: a second start is an error, and changing the folder
        // is refused with code recording.
        assertTrue(dart.call(channel, "previewRecordStart").code != null)
        assertEquals("recording", dart.call(channel, "chooseRecordingDirectory").code)
        val seen = frames().size
        // Only messages sent after this point count, and one of them must report at least two
        // recorded frames.
        waitFor { frames().drop(seen).any { (it["recorded"] as Int) >= 2 } }
        val stopped = dart.call(channel, "previewRecordStop").value as Map<*, *>
        val count = stopped["frames"] as Int
        assertTrue("$count", count >= 2)
        assertEquals(second["path"], stopped["path"])
        // The header's frame count matches what was written when the recording stopped.
        assertEquals(count, ser(second["path"] as String).first.getInt(38))
        assertEquals(178 + count * (2048 + 8), ser(second["path"] as String).second.size)
    }

    @Test
    fun probesListTheCameraAndTimeItsFrames() {
        val camera = toupTek()
        // The probe lists attached USB devices with their permission, and camera properties from
        // the profile.
        val probe = dart.call(channel, "probe").value as Map<*, *>
        assertEquals(false, probe["installed"])
        val usb = (probe["usbDevices"] as List<*>).single() as Map<*, *>
        assertEquals(listOf(0x0547, 0x7001, true), listOf(usb["vendorId"], usb["productId"], usb["hasPermission"]))
        val properties = (probe["cameras"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("ToupTek stand-in", 64, 32), listOf(properties["name"], properties["maxWidth"], properties["maxHeight"]))
        // A QHY678 still in its bootloader (0x0678) is listed for its firmware, which this build lacks.
        UsbBench.attach(FakeDevice(usbDevice("/dev/bus/usb/002/030", 0x1618, 0x0678, "QHY loader")))
        val loader = ((dart.call(channel, "probe").value as Map<*, *>)["firmware"] as List<*>).single() as Map<*, *>
        assertEquals(listOf(0x0678, false, listOf("no firmware for QHY5III678M in this build")), listOf(loader["productId"], loader["loaded"], loader["log"]))
        // The loader at bus 2, address 30 has device id 2030 (bus times 1000 plus address);
        // starting it reports its missing firmware as the stage.
        assertEquals("no firmware", (dart.call(channel, "previewStart", mapOf("usbDeviceId" to 2030)).value as Map<*, *>)["stage"])
        // Removed so the direct probe below finds only the 64x32 camera.
        UsbBench.detach(UsbBench.devices.getValue("/dev/bus/usb/002/030"))

        // The direct probe opens the camera itself, times 4 frames, sends the last as a PNG and closes it.
        val timed = dart.call(channel, "directProbe", mapOf("frames" to 4, "exposureUs" to 860)).value as Map<*, *>
        assertEquals(listOf("streaming", 4, 64, 32), listOf(timed["stage"], timed["frames"], timed["width"], timed["height"]))
        val png = timed["png"] as ByteArray
        val picture = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The PNG's low byte at (3, 5) equals the frame's value there, 10 + 3 + 20 = 33.
        assertEquals(camera.frame[5 * 64 + 3].toInt() and 255, picture.getPixel(3, 5) and 255)
        // directProbe leaves the camera no longer streaming when it returns.
        assertEquals(false, camera.streaming)
    }

    @Test
    fun captureRecordAndStreamProbeNeedTheAsiSdk() {
        for (method in listOf("capture", "record", "streamProbe")) {
            // Each of the three methods is refused with the same code and message.
            val reply = dart.call(channel, method, mapOf("id" to 0, "width" to 64, "height" to 32))
            assertEquals(method, listOf("asi_failed", "the ASI SDK is not installed"), listOf(reply.code, reply.message))
        }
    }

    @Test
    fun theChosenQhyCameraStreamsAWindowCutOnThePhone() {
        val toupTek = toupTek()
        // Both cameras are known; usbDeviceId picks the QHY fake, and the other fake is sent no
        // control transfers.
        ProfileParser.cache = ProfileParser.cache + ((0x1618 to 0x7002) to QhyFake.profile(0x7002, 64, 32))
        val qhy = attach(QhyFake()).apply { frame = ByteArray(64 * 32) { (it % 64 + it / 64 * 3).toByte() } }
        val started = dart.call(
            channel, "previewStart",
            mapOf("usbDeviceId" to qhy.device.deviceId, "width" to 32, "height" to 16, "exposureUs" to 5000, "offset" to 12),
        ).value as Map<*, *>
        // A 32 x 16 window is 512 bytes at one byte a pixel.
        assertEquals(listOf("streaming", 32, 16, 512L), listOf(started["stage"], started["width"], started["height"], started["frameBytes"]))
        assertTrue(toupTek.controls.isEmpty())
        // Offset 12 goes out as the third byte of the 0xA8 command.
        assertEquals(listOf(0xA8, 0, 12), qhy.commands().single { it[0] == 0xA8 }.take(3))

        // The centred 32x16 window starts at row 8, column 16 of the sensor frame.
        assertSampledRows(qhy.frame, 32, frameWidth = 64, top = 8, left = 16)

        // Gain, exposure (microseconds big-endian) and offset go out as QHY commands.
        assertEquals(mapOf("applied" to true), dart.call(channel, "previewApply", mapOf("exposureUs" to 70000, "gain" to 20, "offset" to 7)).value)
        // 70000 us is 0x00011170, sent big-endian as 0, 1, 0x11, 0x70 after 0xA3. Gain 20 and
        // offset 7 go in the third byte of 0xA4 and 0xA8.
        assertEquals(
            listOf(listOf(0xA4, 0, 20), listOf(0xA3, 0, 1, 0x11, 0x70), listOf(0xA8, 0, 7)),
            qhy.commands().takeLast(3).mapIndexed { i, command -> command.take(if (i == 1) 5 else 3) },
        )
    }

    @Test
    fun startsThatCannotRunReportTheirStageAndLeaveNothingLive() {
        // With nothing attached, the start reports no camera as its stage instead of failing with
        // a code.
        assertEquals("no camera", (dart.call(channel, "previewStart").value as Map<*, *>)["stage"])
        val camera = toupTek()
        // An id matching no attached device is also no camera, even with a camera present.
        assertEquals("no camera", (dart.call(channel, "previewStart", mapOf("usbDeviceId" to 4242)).value as Map<*, *>)["stage"])
        // The driver refuses exposures over 3 s: no stream, so nothing can be applied live.
        val refused = dart.call(channel, "previewStart", mapOf("exposureUs" to 3_000_001)).value as Map<*, *>
        assertEquals(listOf("unsupported exposure", false), listOf(refused["stage"], refused["canApplyLive"]))
        assertEquals("not applicable live", dart.call(channel, "previewApply").message)
        // None of the refused starts sent a control transfer to the camera.
        assertTrue(camera.controls.isEmpty())

        // A start still queued when a stop arrives is cancelled before it touches the camera.
        val gate = hold(activity.astroCameraBridge!!.backgroundExecutor)
        // The start is queued behind the held task and the stop is dispatched while it waits, so
        // the start is cancelled when it finally runs.
        val start = Reply()
        val stop = Reply()
        dart.invokeMethod(channel, "previewStart", null, start)
        dart.invokeMethod(channel, "previewStop", null, stop)
        gate.countDown()
        waitFor { start.done && stop.done }
        assertEquals("cancelled", (start.value as Map<*, *>)["stage"])
        assertTrue(camera.controls.isEmpty())
    }

    @Test
    fun aSplitFrameIsSkippedButACameraThatStopsSendingEndsTheLiveViewAndItsRecording() {
        val camera = toupTek()
        dart.call(channel, "previewStart", mapOf("exposureUs" to 860))
        // Half a frame ends its read early: the rest is drained, and the next frames arrive whole again.
        camera.splitNext = true
        // The fake clears splitNext once it has sent the short frame, so this waits until the
        // split has happened.
        waitFor { !camera.splitNext }
        val sample = dart.call(channel, "frameSample").value as Map<*, *>
        // Sample row 11 is frame row 31, the last row. Its bytes match, so reads are realigned
        // after the split.
        assertArrayEquals(camera.frame.copyOfRange(31 * 64, 32 * 64), (sample["bytes"] as ByteArray).copyOfRange(11 * 64, 12 * 64))
        // The split frame did not end the live view.
        assertTrue(dart.sent(channel).none { it.method == "onPreviewStopped" })

        val recording = dart.call(channel, "previewRecordStart").value as Map<*, *>
        waitFor { frames().any { (it["recorded"] as Int) > 0 } }
        // Unplugged mid-stream: three empty frames in a row end the loop.
        camera.streaming = false
        waitFor { dart.sent(channel).any { it.method == "onPreviewStopped" } }
        val why = dart.sent(channel).single { it.method == "onPreviewStopped" }.arguments as Map<*, *>
        assertEquals("the camera stopped sending", why["why"])
        // The recording is closed with the same reason as the live view.
        val recorded = dart.sent(channel).single { it.method == "onRecorded" }.arguments as Map<*, *>
        assertEquals(listOf(recording["path"], "the camera stopped sending"), listOf(recorded["path"], recorded["stoppedBecause"]))
        // The SER header's count matches the frames reported to Dart.
        assertEquals(recorded["frames"], ser(recording["path"] as String).first.getInt(38))
    }

    @Test
    fun postProcessingHasItsOwnQueueAndIsControlledByRequestId() {
        // Holding the post-processing queue keeps both jobs waiting, so they can be found by
        // request id.
        val gate = hold(activity.astroCameraBridge!!.postProcessExecutor)
        val ser = Reply()
        val airplane = Reply()
        dart.invokeMethod(channel, "postProcessSerRecording", mapOf("requestId" to "a", "path" to "/m.ser"), ser)
        dart.invokeMethod(channel, "postProcessAirplaneRecording", mapOf("path" to "/p.ser"), airplane)
        // A queued job is found by its id; an unknown id is not.
        assertEquals(true, dart.call(channel, "controlSerPostProcessing", mapOf("requestId" to "a", "action" to "paused")).value)
        // No job has id b, so there is nothing to control and the answer is false.
        assertEquals(false, dart.call(channel, "controlSerPostProcessing", mapOf("requestId" to "b", "action" to "cancelled")).value)
        // The camera queue is not held up meanwhile.
        assertEquals(mapOf("frames" to 0), dart.call(channel, "downloadedSerStop").value)
        gate.countDown()
        waitFor { ser.done && airplane.done }
        // Neither recording exists: both are answered with the export's error.
        assertEquals(listOf("SER_POST_PROCESS", "SER_POST_PROCESS"), listOf(ser.code, airplane.code))
        // Once it has finished, job a can no longer be found.
        assertEquals(false, dart.call(channel, "controlSerPostProcessing", mapOf("requestId" to "a", "action" to "cancelled")).value)
    }

    @Test
    fun aQhyFirmwareDatedFromTheModesDayOnGetsTheNarrowFullFrameCommand() {
        // The profile sends two hellos and chooses the width mode by firmware date, from year 25,
        // month 2, day 18 on.
        val startup = """{"helloCount":2,"initialDepth8":true,"readFirmware":true,"widthMode":"FIRMWARE_DATE","settleMs":1,"year":25,"month":2,"day":18}"""
        ProfileParser.cache = mapOf((0x1618 to 0x7002) to QhyFake.profile(0x7002, 64, 32, startup))
        val qhy = attach(QhyFake()).apply { frame = ByteArray(64 * 32) }
        // Byte 0 holds the year (low nibble + 16) and month, byte 1 the day: 0x92, 18 is 2025-02-18.
        for ((day, narrow) in listOf(17 to listOf(0, 0, 0), 18 to listOf(1, 0, 64))) {
            // The status bytes carry the firmware date: day 17 falls before the profile's day, and
            // day 18 falls on it.
            qhy.status = byteArrayOf(0x92.toByte(), day.toByte(), 0, 0, 0, 0, 0, 0, 0, 0)
            // Cleared so each pass inspects only its own start's commands.
            qhy.controls.clear()
            assertEquals("streaming", (dart.call(channel, "previewStart", mapOf("exposureUs" to 5000)).value as Map<*, *>)["stage"])
            // Exactly one full-frame command, 0xA2, is sent per start.
            val fullFrame = qhy.commands().single { it[0] == 0xA2 }
            // Bytes 1 to 3 switch from 0, 0, 0 to 1, 0, 64 on the profile's day; bytes 6 and 7
            // stay 0, 32.
            assertEquals("day $day", narrow + listOf(0, 32), listOf(fullFrame[1], fullFrame[2], fullFrame[3], fullFrame[6], fullFrame[7]))
            // Two 0xA0 commands go out, matching helloCount 2.
            assertEquals(2, qhy.commands().count { it[0] == 0xA0 })
            // The fake and the preview are both stopped so the next pass starts from scratch.
            qhy.run(false)
            dart.call(channel, "previewStop")
        }
    }

    @Test
    fun aCameraThatReEnumeratedIsFoundAgainUnderTheIdDartKnows() {
        val first = toupTek()
        // This id is the one Dart keeps using after the unplug.
        val id = first.device.deviceId
        assertEquals("streaming", (dart.call(channel, "previewStart", mapOf("usbDeviceId" to id)).value as Map<*, *>)["stage"])
        dart.call(channel, "previewStop")
        UsbBench.detach(first)
        // A new device path gives the reattached camera a new device id.
        val again = attach(ToupTekFake(name = "/dev/bus/usb/002/021")).apply { frame = first.frame }
        val report = dart.call(channel, "previewStart", mapOf("usbDeviceId" to id)).value as Map<*, *>
        assertEquals("streaming", report["stage"])
        // The bridge maps the old id to the new device and logs the new id.
        assertTrue((report["log"] as List<*>).contains("selected camera reconnected as USB ${again.device.deviceId}"))
        assertTrue(again.streaming)
    }

    @Test
    fun aPlayerOneCameraReplaysItsSetupAndItsFramesLoseTheirHeader() {
        // The camera's record goes into the device tables under vendor 41120 and product 0x7004
        // before the fake is attached.
        CatalogueTables.byDevice[41120 to 0x7004] = PlayerOneFake.record(0x7004, 64, 32)
        val camera = attach(PlayerOneFake()).apply { frame = ByteArray(64 * 32) { (it % 64 + it / 64 * 3).toByte() } }
        val started = dart.call(channel, "previewStart", mapOf("exposureUs" to 1000)).value as Map<*, *>
        // frameBytes is 64 x 32 = 2048, the pixels alone.
        assertEquals(listOf("streaming", 2048L), listOf(started["stage"], started["frameBytes"]))
        // The sampled rows match the fake's pixels byte for byte.
        assertSampledRows(camera.frame, 64)
        // Readings are available while the stream runs.
        assertEquals(-10.0, (dart.call(channel, "previewReadings").value as Map<*, *>)["temperatureC"])
        // Without a recorded live sequence a change needs a restart.
        assertEquals("beyond the live sequence", dart.call(channel, "previewApply", mapOf("exposureUs" to 2000)).message)
    }
}
