/*
 * Drives the planit/astro_camera method channel of a Robolectric-built MainActivity through
 * DartExecutor calls, as the Flutter side would, and checks the replies, the messages the activity
 * sends back and the files it writes. AstroChannelBench gives every test a fresh activity. After
 * each test it wipes the UsbBench fakes and the global catalogues: parameter programs, parsed
 * profiles and device tables. These live in shared objects and would otherwise leak into the next
 * test. Tests attach fake USB devices to UsbBench before calling, since permission and camera
 * discovery only see what is attached at the time of the call.
 */
package com.solriza.planitearth

import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity started with its astro camera channel; the USB bench and the camera catalogues are cleared around each test. */
abstract class AstroChannelBench {
    /**
     * The channel name used by every call and every outgoing message in these tests.
     */
    protected val channel = "planit/astro_camera"
    protected lateinit var activity: MainActivity
    /**
     * Resolved on each access so it follows the activity built in start; reading it before start
     * has run fails on the lateinit property.
     */
    protected val dart: DartExecutor get() = activity.flutterEngine!!.dartExecutor

    @Before
    fun start() {
        AppShellTest.refuseProcessExit()
        // Emptied before the activity is built so the new activity starts with no devices left
        // from another test.
        UsbBench.reset()
        // Only create() is run; every test talks to the channel of this activity's Flutter engine.
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    }

    @After
    fun clearBench() {
        UsbBench.reset()
        // The registries, the profile cache and the device tables are process-wide, so resetting
        // them keeps one test's installs from deciding another test's camera support.
        ParameterProgramRegistry.overridePrograms = emptyMap()
        ParameterProgramRegistry.bundledPrograms = emptyMap()
        ProfileParser.cache = emptyMap()
        CatalogueTables.byDevice.clear()
    }

    /** Keeps [executor] busy until the latch it answers is counted down. */
    protected fun hold(executor: Executor) = CountDownLatch(1).also { gate -> executor.execute { gate.await() } }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [FakeUsbConnectionShadow::class, FakeUsbManagerShadow::class])
class AstroChannelTest : AstroChannelBench() {
    // A ZWO camera: the vendor id alone makes it supported.
    private fun asiCamera() = FakeDevice(usbDevice("/dev/bus/usb/001/009", 0x03C3, 0x120A, "ASI stand-in"))

    // A parameter_program_v1 profile for a 640x480 mono sensor binning 1 and 2 in software.
    private fun program(product: Int, softwareBin: String) = AstroCameraTest.profile(
        """[${AstroCameraTest.geometry},{"op":"set","name":"softwareBin","value":$softwareBin}]""", product = product,
    ).toString()

    /**
     * Of the five payloads, only the program that reads its bin and the schema 3 table are
     * accepted, so installed is 2. The refused program's product 5679 then has no supported camera
     * and answers no permission, while 5678 does.
     */
    @Test
    fun catalogueInstallsValidProgramsAndTablesAndReplacesThem() {
        // A fixed software bin leaves bin 2's wire rows unable to give 320 pixels: that program is refused.
        val payloads = listOf(
            program(5678, """{"get":"bin"}"""), program(5679, "1"),
            """{"schema":3,"vendor":4660,"product":22136,"model":"Table"}""", """{"schema":7,"model":"Future"}""", "not json",
        )
        val installed = dart.call(channel, "catalogueInstall", mapOf("payloads" to payloads))
        // The code and message go into the failure text so a refused install shows why.
        assertEquals("${installed.code} ${installed.message}", mapOf("installed" to 2), installed.value)
        UsbBench.attach(FakeDevice(usbDevice("/dev/bus/usb/001/010", 1234, 5679, "Refused")))
        assertEquals(false, dart.call(channel, "hasPermission").value)
        UsbBench.attach(FakeDevice(usbDevice("/dev/bus/usb/001/011", 1234, 5678, "Program")))
        assertEquals(true, dart.call(channel, "hasPermission").value)
        // A call without payloads installs nothing and replaces the earlier catalogue, so the 5678
        // device, still attached, is no longer a supported camera.
        assertEquals(mapOf("installed" to 0), dart.call(channel, "catalogueInstall").value)
        assertEquals(false, dart.call(channel, "hasPermission").value)
    }

    @Test
    fun baselineInstallsTheBundledProgramsAndProtocolProfiles() {
        // A QHY protocol profile for a product no built-in model knows.
        val qhy = QhyFake.profile(31354, 100, 80).toString()
        // Baseline installs take parameter programs and protocol profiles in separate lists;
        // success is answered with no error code.
        val reply = dart.call(
            channel, "catalogueBaselineInstall",
            mapOf("parameters" to listOf(program(5678, """{"get":"bin"}""")), "protocols" to listOf(qhy)),
        )
        assertTrue("${reply.code} ${reply.message}", reply.done && reply.code == null)
        UsbBench.attach(FakeDevice(usbDevice("/dev/bus/usb/001/012", 1234, 5678, "Bundled")))
        UsbBench.attach(FakeDevice(usbDevice("/dev/bus/usb/001/013", 0x1618, 31354, "QHY")))
        // findCameras is read directly on the bridge: the program's product 5678 and the protocol
        // profile's product 31354 are both found, sorted so attach order does not matter.
        val cameras = activity.astroCameraBridge!!.findCameras().map { it.productId }.sorted()
        assertEquals(listOf(5678, 31354), cameras)
    }

    @Test
    fun closeReleasesTheOpenCamera() {
        val bridge = activity.astroCameraBridge!!
        // Set directly, without opening a device, so close has an id to release.
        bridge.cameraId = 3
        val reply = dart.call(channel, "close")
        assertTrue(reply.done && reply.code == null)
        assertNull(bridge.cameraId)
    }

    @Test
    fun permissionIsAskedForTheAttachedCameraAndAnsweredLater() {
        // With nothing attached, both calls answer false at once.
        assertEquals(false, dart.call(channel, "hasPermission").value)
        assertEquals(false, dart.call(channel, "requestPermission").value)
        // granted = false leaves the device without permission, so the request below has to wait
        // for an answer.
        UsbBench.attach(asiCamera(), granted = false)
        assertEquals(false, dart.call(channel, "hasPermission").value)
        // The 200 ms timeout only bounds how long the test waits; the call is still open
        // afterwards because nothing has answered the request.
        val reply = dart.call(channel, "requestPermission", timeoutMs = 200)
        assertFalse(reply.done)
        // Exactly one request went out, and it was for the attached camera's vendor id.
        assertEquals(0x03C3, UsbBench.requests.single().first.vendorId)
        UsbBench.answer(true)
        // The request's intent is mutable, so the grant comes back in its extras and answers the waiting call.
        waitFor { reply.done }
        assertEquals(true, reply.value)
        assertEquals(true, dart.call(channel, "hasPermission").value)
    }

    @Test
    fun attachAndDetachAreKeptAndSentToDart() {
        val camera = UsbBench.attach(asiCamera())
        // The attach broadcast is sent by hand and the detach comes from UsbBench.detach; the
        // activity keeps both in order and also forwards each to Dart.
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.device),
        )
        UsbBench.detach(camera)
        // Both onDeviceChange messages arrive asynchronously, so the test waits for them before
        // asking for the kept list.
        waitFor { dart.sent(channel).size >= 2 }
        @Suppress("UNCHECKED_CAST")
        val events = dart.call(channel, "deviceEvents").value as List<Map<String, String>>
        assertEquals(listOf("attached", "detached"), events.map { it["action"] })
        // Ids are reported as decimal strings, so 0x03C3 is compared as "963".
        assertEquals(0x03C3.toString(), events[0]["vendorId"])
        val sent = dart.sent(channel)
        assertEquals(listOf("onDeviceChange", "onDeviceChange"), sent.map { it.method })
        assertEquals("detached", (sent[1].arguments as Map<*, *>)["action"])
    }

    @Test
    fun powerStateReadsTheBatteryBroadcast() {
        // Sticky so the activity can read the last battery intent on request. Level 45 of scale 50
        // gives 90 percent, status 2 and plugged 2 are the platform's charging and USB constants,
        // and temperature 312 is in tenths, giving 31.2 C.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50)
                .putExtra("status", 2).putExtra("plugged", 2).putExtra("temperature", 312),
        )
        val state = dart.call(channel, "powerState").value as Map<*, *>
        assertEquals(90, state["percent"])
        assertEquals("charging", state["status"])
        assertEquals("usb", state["plugged"])
        assertEquals(31.2, state["batteryC"])
    }

    @Test
    fun recordingsGoToTheDefaultFolderAndItIsWritable() {
        // custom is false because no folder was chosen; name then holds the default folder's path,
        // which must already exist.
        val info = dart.call(channel, "recordingDirectory").value as Map<*, *>
        assertEquals(false, info["custom"])
        val folder = File(info["name"] as String)
        assertTrue(folder.isDirectory)
        val check = dart.call(channel, "checkRecordingStorage")
        val result = check.value as Map<*, *>
        // The storage check writes a probe file whose path carries the .planit-storage-check-
        // marker; the code and message are shown if it fails.
        assertTrue("${check.code} ${check.message}", (result["path"] as String).contains(".planit-storage-check-"))
    }

    @Test
    fun downloadedFramesAreWrittenAsASerFile() {
        // With bytesPerPixel 1 the frames are 8-bit. The space in the name becomes an underscore
        // and the name ends up after an underscore, which is all the path check asserts.
        val started = dart.call(
            channel, "downloadedSerStart",
            mapOf("name" to "../m 1.ser", "width" to 2, "height" to 2, "bytesPerPixel" to 1, "instrument" to "Scope"),
        )
        val path = (started.value as Map<*, *>)["path"] as String
        assertTrue(path, path.endsWith("_m_1.ser"))
        // A second start while one is open is refused.
        assertEquals(null, dart.call(channel, "downloadedSerStart", mapOf("width" to 2, "height" to 2, "bytesPerPixel" to 1)).value)
        // Two 4-byte frames, one per 2x2 image, stamped 0 and 1000 ms.
        for (t in listOf(0L, 1000L)) {
            val frame = dart.call(channel, "downloadedSerFrame", mapOf("bytes" to byteArrayOf(1, 2, 3, 4), "timestampMillis" to t))
            assertTrue(frame.done && frame.code == null)
        }
        val stopped = dart.call(channel, "downloadedSerStop").value as Map<*, *>
        assertEquals(2, stopped["frames"])
        val bytes = File(path).readBytes()
        // SER files begin with the 14-byte LUCAM-RECORDER id.
        assertEquals("LUCAM-RECORDER", String(bytes, 0, 14, Charsets.US_ASCII))
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The little-endian header fields at 26, 30, 34 and 38 are width 2, height 2, depth 8 from
        // one byte a pixel, and the 2 frames written.
        assertEquals(listOf(2, 2, 8, 2), listOf(header.getInt(26), header.getInt(30), header.getInt(34), header.getInt(38)))
        // Without an open SER a frame is an error and a stop counts nothing.
        assertTrue(dart.call(channel, "downloadedSerFrame", mapOf("bytes" to byteArrayOf(1))).code != null)
        // Stopping again is not an error: with nothing open it reports 0 frames.
        assertEquals(0, (dart.call(channel, "downloadedSerStop").value as Map<*, *>)["frames"])
    }

    @Test
    fun anAbortedDownloadedSerIsRemoved() {
        val started = dart.call(channel, "downloadedSerStart", mapOf("name" to "cut.ser", "width" to 2, "height" to 2, "bytesPerPixel" to 1))
        val file = File((started.value as Map<*, *>)["path"] as String)
        dart.call(channel, "downloadedSerFrame", mapOf("bytes" to byteArrayOf(1, 2, 3, 4), "timestampMillis" to 0L))
        assertTrue(file.exists())
        // Unlike stop, abort deletes the partly written file and closes the writer, so a later
        // frame is an error.
        val aborted = dart.call(channel, "downloadedSerAbort")
        assertTrue(aborted.done && aborted.code == null)
        assertFalse(file.exists())
        assertTrue(dart.call(channel, "downloadedSerFrame", mapOf("bytes" to byteArrayOf(1))).code != null)
    }

    @Test
    fun downloadedImagesAreWrittenIntoTheRecordingsSubfolder() {
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2)
        // The subfolder is trimmed to M31 and the name's space becomes an underscore, giving
        // M31/m_31.png in the default folder.
        val reply = dart.call(channel, "writeDownloadedImage", mapOf("name" to "m 31.png", "subfolder" to " M31 ", "bytes" to png))
        val written = reply.value as Map<*, *>
        val file = File(RecordingStorage.defaultDirectory(activity), "M31/m_31.png")
        assertEquals("${reply.code} ${reply.message}", file.absolutePath, written["path"])
        // On the default folder, uri is the same absolute path as path.
        assertEquals(file.absolutePath, written["uri"])
        assertArrayEquals(png, file.readBytes())
    }

    @Test
    fun recordingsAreReadBackAndRevealedInTheirTree() {
        val file = File(activity.filesDir, "take.ser").apply { writeBytes(ByteArray(10) { it.toByte() }) }
        // File byte i holds i, so offset 3 and length 4 return 3, 4, 5 and 6; a plain path is
        // accepted as the uri.
        val read = dart.call(channel, "readRecording", mapOf("uri" to file.path, "offset" to 3, "length" to 4))
        assertArrayEquals(byteArrayOf(3, 4, 5, 6), read.value as ByteArray)
        // A file inside the chosen recording tree opens the tree's root in the file viewer.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APlanIt")
        // commit writes synchronously, so the stored tree is in place before revealRecording reads
        // it.
        activity.getSharedPreferences("astro_recording_store", 0).edit().putString("recording_tree_uri", tree.toString()).commit()
        // Document id primary:PlanIt/take.ser lies under the tree's root id primary:PlanIt, so the
        // viewer is pointed at that root as a directory.
        val recording = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:PlanIt/take.ser")
        val reply = dart.call(channel, "revealRecording", mapOf("uri" to recording.toString()))
        assertEquals("${reply.code} ${reply.message}", mapOf("revealed" to true), reply.value)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:PlanIt"), viewer.data)
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, viewer.type)
    }

    @Test
    fun sidecarsAreWrittenIntoAnAbsoluteFolder() {
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "night")
        // The folder does not exist yet; reading notes.txt afterwards shows that the call created
        // it.
        val reply = dart.call(
            channel, "writeSidecar",
            mapOf("folder" to folder.path, "name" to "notes.txt", "mime" to "text/plain", "bytes" to "seeing 3".toByteArray()),
        )
        assertEquals(null, reply.code)
        assertEquals("seeing 3", File(folder, "notes.txt").readText())
        // Without bytes or mime, the call is answered with an error code.
        assertTrue(dart.call(channel, "writeSidecar", mapOf("folder" to folder.path, "name" to "x")).code != null)
    }
}
