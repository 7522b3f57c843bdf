/*
 * Drives the app's platform-channel bridges under Robolectric the way Dart would, and checks their
 * replies and the events they push back. Each test gets a fresh MainActivity and a FlutterEngine
 * over it. app() registers the channels, dart.call or dart.invokeMethod sends a method call, and
 * dart.sent lists what the native side sent to Dart. The companion turns hex squitters into the
 * unsigned I/Q stream a 2 MS/s receiver delivers, and HackRf replays that stream at 8 MS/s over
 * USB. Static fakes that the tests fill are reset after each test, so one test's leftovers cannot
 * reach the next.
 */
package com.solriza.planitearth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioFormat
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeling
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSpeechRecognizer

/** A HackRF One: it streams while in receive mode (transceiver mode 1) and passes every gain check. */
class HackRf(name: String = "/dev/bus/usb/001/010", vendor: Int = 0x1D50, product: Int = 0x6089) : StreamingFake(name, vendor, product, "HackRF One") {
    /**
     * Each control read gets one byte, 1, and a reported length of 1, whatever the request.
     */
    override fun answer(request: Control, into: ByteArray) = 1.also { into[0] = 1 }
    /**
     * Request 1 sets the stream: value 1 starts it and any other value stops it. That is why the
     * closing transfer of request 1 with value 0 in the HackRf test leaves streaming false.
     */
    override fun sent(request: Control) { if (request.request == 1) run(request.value == 1) }

    /** Streams [unsigned] 2 MS/s I/Q at 8 MS/s: two leading samples, then each sample four times, signed. */
    fun feed(unsigned: ByteArray) {
        frame = ByteArray(4 + unsigned.size * 4) { k -> if (k < 4) 0 else ((unsigned[(k - 4) / 8 * 2 + k % 2].toInt() and 0xFF) - 128).toByte() }
    }
}

/**
 * Each test instance owns one activity and one engine. The activity is only constructed, not taken
 * through its lifecycle, so every test calls app() itself when it needs the channels. The dongle
 * shadow applies to every test, and single tests add USB shadows on top of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RtlSdrDongleShadow::class])
class RadioBridgesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).get()
    private val engine = FlutterEngine(activity)
    private val dart = engine.dartExecutor

    /**
     * Clears the static state that tests fill: the sample blocks still queued for the dongle
     * shadow, the image-labelling model override and the attached USB devices. Without this,
     * leftover blocks would be read by the next test's reader.
     */
    @After
    fun tearDown() {
        RtlSdrDongleShadow.blocks.clear()
        ImageLabeling.model = null
        UsbBench.reset()
    }

    /** Every channel registered on the engine as MainActivity.configureFlutterEngine registers it. */
    private fun app() = activity.configureFlutterEngine(engine)

    /** The app's channels registered, [permissions] granted and the Bluetooth adapter on. */
    private fun bluetooth(vararg permissions: String): BluetoothAdapter {
        // Channels are registered first, so the bridges exist on the activity when the tests fetch
        // them.
        app()
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(*permissions)
        return BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    }

    private fun bluetoothSerial(method: String, args: Any? = null) = dart.call("planit/mount_classic_bluetooth", method, args)

    companion object {
        // Two hex digits make one byte, so "8D48" gives 0x8D and 0x48. An odd trailing digit is
        // dropped by the integer division.
        private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        // Published ADS-B squitters: identification KLM1023, an even/odd airborne position pair at
        // 52.2572 N 3.9194 E, and an airborne velocity.
        private val identification = "8D4840D6202CC371C32CE0576098"
        private val evenPosition = "8D40621D58C382D690C8AC2863A7"
        private val oddPosition = "8D40621D58C386435CC412692AD6"
        // Each frame ends in three parity bytes. For this one they are 5B284F, which the CRC test
        // expects checksum to reproduce over the whole frame.
        private val velocity = "8D485020994409940838175B284F"

        /** The squitters as an RTL-SDR delivers them at 2 MS/s: unsigned I/Q pairs, pulses at full scale. */
        private fun iq(vararg messages: String): ByteArray {
            // Samples are amplitudes at 2 MS/s, with true meaning a full-scale pulse. 40 silent
            // samples lead in before the first message.
            val samples = ArrayList<Boolean>()
            repeat(40) { samples += false }
            for (message in messages) {
                // The 16-sample preamble has pulses at samples 0, 2, 7 and 9.
                for (k in 0 until 16) samples += k == 0 || k == 2 || k == 7 || k == 9
                for (b in bytes(message)) for (bit in 7 downTo 0) {
                    // Each bit takes two samples: a 1 is pulse then gap, and a 0 is gap then
                    // pulse. Every bit therefore carries exactly one pulse.
                    val one = (b.toInt() shr bit) and 1 == 1
                    samples += one; samples += !one
                }
                // 60 silent samples separate messages. A 14-byte frame takes 16 + 224 + 60 = 300
                // samples, so the four frames give 40 + 1200 = 1240 samples.
                repeat(60) { samples += false }
            }
            return ByteArray(samples.size * 2) { if (it % 2 == 0 && samples[it / 2]) 255.toByte() else 128.toByte() }
        }

        /** The squitters that the dongle tests feed: identification, the odd/even position pair and the velocity. */
        fun squitters() = iq(identification, oddPosition, evenPosition, velocity)
    }

    /** The even/odd pair's aircraft stands at 52.2572 N 3.9194 E, its position decoded [how]. */
    private fun assertAtThePairsPosition(how: String, source: Any?, latitude: Double?, longitude: Double?) {
        // Latitude and longitude must match within 1e-4 degrees, about 11 m of latitude.
        assertEquals(how, source)
        assertEquals(52.25720, latitude!!, 1e-4)
        assertEquals(3.91937, longitude!!, 1e-4)
    }

    /** Plays Dart asking planit/rtl_sdr_adsb for the aircraft within 50 nm of Amsterdam. */
    private fun snapshot(timeoutMs: Long = 20_000): Reply {
        app()
        // The pair's aircraft lies 0.113 degrees of latitude and 0.98 of longitude from this
        // centre. That is about 6.8 nm north-south and 36.2 nm east-west at cos 52 = 0.616,
        // roughly 37 nm in all, inside the 50 nm radius.
        return dart.call("planit/rtl_sdr_adsb", "snapshot", mapOf("lat" to 52.37, "lng" to 4.9, "radiusNm" to 50), timeoutMs)
    }

    /** The snapshot holds the even/odd pair's aircraft alone, placed from both frames at 38000 ft. */
    private fun assertSnapshotOfThePair(reply: Reply) {
        @Suppress("UNCHECKED_CAST")
        val planes = reply.value as List<Map<String, Any?>>
        // Only the pair's aircraft is expected, although the identification and velocity frames in
        // the fed samples make two more aircraft.
        assertEquals(listOf("40621d"), planes.map { it["hex"] })
        assertAtThePairsPosition("global", planes[0]["cprSource"], planes[0]["lat"] as Double, planes[0]["lng"] as Double)
        assertEquals(38000.0, planes[0]["altBaroFt"])
    }

    @Test
    fun modeSCrcAcceptsSquittersAndRepairsOneFlippedBit() {
        val decoder = ModeSDecoder()
        // decode returns true for a frame whose parity checks. The aircraft is then keyed by bytes
        // 1 to 3 of the frame in lowercase hex.
        assertTrue(decoder.decode(bytes(identification), 1_000L))
        val plane = decoder.aircraft.getValue("4840d6")
        assertEquals("KLM1023", plane.callsign)
        assertEquals("A0", plane.category)
        // One flipped data bit is found through its syndrome and repaired; two are refused.
        val damaged = bytes(identification).also { PaletteTables.flipBit(40, it) }
        // The repair happens in place on the passed array, as the contentEquals check shows, and
        // it raises corrected to 1.
        assertTrue(decoder.decode(damaged, 2_000L))
        assertEquals(1L, decoder.corrected)
        assertTrue(damaged.contentEquals(bytes(identification)))
        val broken = bytes(identification).also { PaletteTables.flipBit(40, it); PaletteTables.flipBit(60, it) }
        // With two flipped bits the frame is not repaired, and decode refuses it.
        assertFalse(decoder.decode(broken, 3_000L))
        // checksum over the full frame returns its three parity bytes, 0x5B284F, so the xor is 0.
        assertEquals(0, ModeSDecoder.checksum(bytes(velocity)) xor 0x5B284F)
    }

    @Test
    fun cprPositionsDecodeGloballyFromAPairAndLocallyFromTheReceiverPosition() {
        val decoder = ModeSDecoder()
        decoder.decode(bytes(oddPosition), 1_000L)
        // The odd frame at 1000 ms and the even frame at 2000 ms are 1 s apart, inside the 10 s
        // pairing window, so the position is decoded globally from both.
        decoder.decode(bytes(evenPosition), 2_000L)
        val plane = decoder.aircraft.getValue("40621d")
        assertAtThePairsPosition("global", plane.cprSource, plane.latitude, plane.longitude)
        // The altitude comes from these position frames: 38000 ft, within 0.1.
        assertEquals(38000.0, plane.altitudeBaro!!, 0.1)
        // Frames more than 10 s apart are not paired; one frame decodes against the reference.
        val local = ModeSDecoder().apply { refLatitude = 52.0; refLongitude = 4.5 }
        local.decode(bytes(oddPosition), 1_000L)
        // This frame arrives 19 s after the odd one, too late to pair. It is placed against the
        // 52.0 N 4.5 E reference and must still land on the pair's position.
        local.decode(bytes(evenPosition), 20_000L)
        val alone = local.aircraft.getValue("40621d")
        assertAtThePairsPosition("local", alone.cprSource, alone.latitude, alone.longitude)
        // Without a reference a lone frame gives no position.
        val none = ModeSDecoder()
        none.decode(bytes(evenPosition), 1_000L)
        assertNull(none.aircraft.getValue("40621d").latitude)
        // This is CPR's longitude-zone count: 59 zones at the equator and 1 at 88 degrees, the two
        // ends of its range.
        assertEquals(59, ModeSDecoder.longitudeZones(0.0))
        assertEquals(1, ModeSDecoder.longitudeZones(88.0))
    }

    @Test
    fun velocityAndTheSnapshotRadiusFilter() {
        val decoder = ModeSDecoder()
        // A velocity frame alone creates an aircraft, without a position.
        decoder.decode(bytes(velocity), 1_000L)
        val moving = decoder.aircraft.getValue("485020")
        // Ground speed, track and vertical rate each have their own tolerance. The negative rate
        // is a descent.
        assertEquals(159.2, moving.groundSpeed, 0.1)
        assertEquals(182.88, moving.track, 0.01)
        assertEquals(-832.0, moving.verticalRate, 0.1)
        decoder.decode(bytes(oddPosition), 1_000L)
        // Both frames share one timestamp, which still falls inside the pairing window and gives
        // the global position.
        decoder.decode(bytes(evenPosition), 1_000L)
        // Amsterdam is within 50 nm of the position; Paris is not.
        assertEquals(listOf("40621d"), decoder.getAircraft(52.37, 4.9, 50.0, 0L, true).map { it["hex"] })
        assertTrue(decoder.getAircraft(48.86, 2.35, 80.0, 0L, true).isEmpty())
        assertEquals(setOf("40621d", "485020"), decoder.getAircraft(52.37, 4.9, 50.0, 0L, false).map { it["hex"] }.toSet())
        // Both aircraft were last heard at 1000 ms. With 5000 as the fourth argument, neither is
        // listed.
        assertTrue(decoder.getAircraft(52.37, 4.9, 50.0, 5_000L, false).isEmpty())
    }

    @Test
    fun adsbSnapshotDecodesSamplesFromTheRtlSdr() {
        UsbBench.attach(FakeDevice(usbDevice("/dev/bus/usb/001/009", 0x0BDA, 0x2838, "RTL2838UHIDIR", usbInterface(0, 255, 255))))
        // The dongle's samples come from the blocks queued on the shadow, which the tear-down
        // clears.
        RtlSdrDongleShadow.blocks.add(squitters())
        assertSnapshotOfThePair(snapshot())
        // Stopping the reader closes the dongle.
        activity.rtlSdrAdsbBridgeLazy.value.reader!!.stopWorker()
        assertTrue(RtlSdrDongleShadow.closed)
    }

    @Test
    @Config(shadows = [FakeUsbConnectionShadow::class, FakeUsbRequestShadow::class])
    fun adsbSnapshotDecodesSamplesFromAHackRf() {
        // The same squitters at 8 MS/s. Two leading samples leave each block's last two for the next,
        // so half the blocks decode only if they carry over.
        val hackRf = HackRf().apply { feed(squitters()) }
        UsbBench.attach(hackRf)
        assertSnapshotOfThePair(snapshot())
        // Stopping the reader turns the receiver off.
        activity.rtlSdrAdsbBridgeLazy.value.reader!!.stopWorker()
        // These are all the control transfers the reader sent, in order. The list ends with
        // request 1 twice, and the last one carries value 0, which sent() turns into a stop.
        assertEquals(listOf(1, 6, 7, 16, 17, 23, 19, 20, 1, 1), hackRf.controls.map { it.request })
        assertEquals(0, hackRf.controls.last().value)
        assertFalse(hackRf.streaming)
    }

    @Test
    fun adsbSnapshotWithoutADongleAnswersNoDeviceAtTheDeadline() {
        val started = System.currentTimeMillis()
        // With no dongle attached, the reply comes only at the bridge's deadline. The call waits
        // up to 30 s, and the reply must take at least 25 s to arrive.
        val reply = snapshot(30_000)
        assertTrue(System.currentTimeMillis() - started >= 25_000)
        assertEquals("no_device", reply.code)
        assertEquals("No RTL-SDR device attached", reply.message)
    }

    @Test
    fun multicastLockIsAcquiredAndReleased() {
        app()
        val bridge = activity.indigoDiscoveryBridge!!
        dart.call("planit/indigo_discovery", "acquire")
        assertTrue(bridge.multicastLock!!.isHeld)
        dart.call("planit/indigo_discovery", "acquire")
        // A second acquire followed by one release leaves the lock free, so acquires do not stack.
        dart.call("planit/indigo_discovery", "release")
        assertFalse(bridge.multicastLock!!.isHeld)
    }

    @Test
    fun mountWifiScansByPrefixAndJoinsTheRequestedNetwork() {
        val wifi = activity.applicationContext.getSystemService(WifiManager::class.java)
        fun scan(ssid: String, level: Int, caps: String) = ScanResult().apply { SSID = ssid; this.level = level; capabilities = caps }
        // Two scan results share one name, at -70 and -50, and a third network is stronger than
        // both.
        shadowOf(wifi).setScanResults(listOf(scan("AM5-1234", -70, "[WPA2-PSK]"), scan("AM5-1234", -50, "[WPA2-PSK]"), scan("Home", -40, "[WPA2-PSK]")))
        app()
        assertEquals(true, dart.call("planit/mount_wifi", "isSupported").value)
        // The prefix "am" matches "AM5-1234" regardless of case. The duplicate name collapses to
        // one entry carrying the stronger level, -50, and "Home" is left out.
        assertEquals(listOf(mapOf("ssid" to "AM5-1234", "level" to -50)), dart.call("planit/mount_wifi", "scan", mapOf("prefix" to "am")).value)
        val join = Reply()
        // The Reply stays open, because the join is answered only when a network callback fires.
        dart.invokeMethod("planit/mount_wifi", "join", mapOf("ssid" to "AM5-1234", "passphrase" to "12345678"), join)
        // While one join waits, a second join is refused as busy.
        assertEquals("busy", dart.call("planit/mount_wifi", "join", mapOf("ssid" to "AM5-1234")).code)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // The join registered exactly one network callback. Calling it by hand plays the system's
        // answer.
        val callback = connectivity.networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(7))
        waitFor { join.done }
        assertEquals(true, (join.value as Map<*, *>)["connected"])
        assertEquals("AM5-1234", dart.call("planit/mount_wifi", "joinedNetwork").value)
        // Losing the network is pushed to Dart as onNetworkLost and clears the joined name.
        callback.onLost(ShadowNetwork.newInstance(7))
        waitFor { dart.sent("planit/mount_wifi").isNotEmpty() }
        assertEquals("onNetworkLost", dart.sent("planit/mount_wifi").single().method)
        assertNull(dart.call("planit/mount_wifi", "joinedNetwork").value)
        dart.call("planit/mount_wifi", "release")
        // release unregisters the callback.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun classicBluetoothCarriesBytesBothWaysUntilThePeerHangsUp() {
        val adapter = bluetooth(Manifest.permission.BLUETOOTH_CONNECT)
        // There are three bonded devices. The second also advertises the standard serial port
        // UUID, and the third has only a name of its own.
        val mount = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("OnStep") }
        val sppPeer = adapter.getRemoteDevice("00:11:22:33:44:77").also {
            shadowOf(it).setName("Adapter")
            shadowOf(it).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        }
        val headset = adapter.getRemoteDevice("00:11:22:33:44:88").also { shadowOf(it).setName("Headset") }
        shadowOf(adapter).setBondedDevices(setOf(mount, sppPeer, headset))
        // Two devices are listed, the one named Adapter first. The third device is left out.
        assertEquals(
            listOf(mapOf("address" to "00:11:22:33:44:77", "name" to "Adapter"), mapOf("address" to "00:11:22:33:44:66", "name" to "OnStep")),
            bluetoothSerial("pairedSerialDevices").value,
        )
        assertEquals("bad_address", bluetoothSerial("connect", mapOf("address" to " ")).code)
        assertTrue(bluetoothSerial("connect", mapOf("address" to "00:11:22:33:44:66")).done)
        // The connected socket is kept on the bridge, and its shadow gives the test the peer's end
        // of the streams.
        val peer = shadowOf(activity.mountClassicBluetoothBridge!!.socket!!)
        // Bytes written to the feeder arrive on the socket's input stream. The bridge's reader
        // sends them to Dart as one "bytes" call.
        peer.inputStreamFeeder.write(":GVP#".toByteArray())
        waitFor { dart.sent("planit/mount_classic_bluetooth").isNotEmpty() }
        val received = dart.sent("planit/mount_classic_bluetooth").first()
        assertEquals("bytes", received.method)
        assertEquals(":GVP#", String(received.arguments as ByteArray))
        assertNull(bluetoothSerial("write", ":GR#".toByteArray()).code)
        // What Dart writes goes out on the socket's output stream, and the test reads it back from
        // the sink.
        assertEquals(":GR#", String(ByteArray(4).also { peer.outputStreamSink.read(it) }))
        // Closing the feeder ends the input stream, which the bridge reports as disconnected.
        // Writes after that fail with write_failed.
        peer.inputStreamFeeder.close()
        waitFor { dart.sent("planit/mount_classic_bluetooth").size == 2 }
        assertEquals("disconnected", dart.sent("planit/mount_classic_bluetooth")[1].method)
        assertEquals("write_failed", bluetoothSerial("write", byteArrayOf(1)).code)
    }

    private fun nikon(): Pair<BluetoothAdapter, NikonPairingHandler> {
        // Pairing here needs both the connect and the scan permission.
        val adapter = bluetooth(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        return adapter to activity.nikonClassicPairingBridge!!
    }

    /** Plays Dart asking to pair the Nikon camera named [name] afresh under [requestId]; the reply comes later. */
    private fun pair(name: String, requestId: String) = Reply().also {
        // invokeMethod returns before pairing ends. The Reply is filled in when the bridge
        // answers.
        dart.invokeMethod("planit/nikon_classic_pairing", "pair", mapOf("name" to name, "requestId" to requestId, "freshRegistration" to true), it)
    }

    /** Discovery finds a camera named [name] at [address]. */
    private fun found(adapter: BluetoothAdapter, address: String, name: String, type: Int): BluetoothDevice {
        val camera = adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
        }
        // The broadcast goes through the activity, where the bridge's registered receiver can pick
        // it up.
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, camera))
        return camera
    }

    @Test
    fun nikonPairingFindsTheCameraAndBondsIt() {
        val (adapter, _) = nikon()
        val pair = pair("Z 6_2", "r1")
        // Asking to pair starts discovery at once.
        assertTrue(adapter.isDiscovering)
        val camera = found(adapter, "00:11:22:33:44:55", "Z 6_2", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // This lets createBond on this device report success.
        shadowOf(camera).setCreatedBond(true)
        // The bond starts after a 700 ms window for a second camera of the same name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // After the 800 ms idle, the 700 ms window has passed and discovery has been stopped.
        assertFalse(adapter.isDiscovering)
        // The bonded broadcast answers the pending request with the camera's address.
        activity.sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, camera)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
        )
        waitFor { pair.done }
        assertEquals("00:11:22:33:44:55", pair.value)
        shadowOf(adapter).setBondedDevices(setOf(camera))
        // bondedAddress looks the name up among the bonded devices, so the bond set is filled
        // first.
        assertEquals("00:11:22:33:44:55", dart.call("planit/nikon_classic_pairing", "bondedAddress", mapOf("name" to "Z 6_2")).value)
    }

    @Test
    fun nikonPairingTimesOutAfterTwoMinutesAndCanBeCancelled() {
        val (_, bridge) = nikon()
        val first = pair("Z 8", "a")
        // 119 s leave the request open. The next second reaches 120 s, which answers
        // pairing_timeout and clears pendingPairing, so a new pair call is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119))
        assertFalse(first.done)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("pairing_timeout", first.code)
        assertNull(bridge.pendingPairing)
        val second = pair("Z 8", "b")
        // cancel answers only the request with the matching id. A different id leaves the request
        // waiting.
        dart.call("planit/nikon_classic_pairing", "cancel", mapOf("requestId" to "other"))
        assertFalse(second.done)
        dart.call("planit/nikon_classic_pairing", "cancel", mapOf("requestId" to "b"))
        assertEquals("cancelled", second.code)
    }

    @Test
    fun speechRecognitionReportsStateLevelAndResult() {
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } }
        // A resolvable recognition service is what makes speech recognition available on this
        // device.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        app()
        val speech = activity.trackRecorder!!
        val channel = "planit/speech_recognition"
        assertEquals(true, dart.call(channel, "start", mapOf("id" to "q1", "partial" to true)).value)
        // The recognizer created by start is the shadow's latest one. The test drives its
        // callbacks by hand.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnRmsChanged(5.75f)
        // Two candidates come back. Only the first is used, with its surrounding spaces trimmed.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("  where is saturn ", "x")) })
        // Idling the main looper runs what was posted before the sent events are read.
        ShadowLooper.idleMainLooper()
        val sent = dart.sent(channel).map { it.method to it.arguments }
        // An RMS of 5.75 is expected as input level 0.5. A final result ends the session with
        // listening false and continuous false.
        assertEquals(
            listOf(
                "state" to mapOf("id" to "q1", "listening" to true),
                "audioLevel" to mapOf("id" to "q1", "source" to "input", "level" to 0.5),
                "result" to mapOf("id" to "q1", "text" to "where is saturn", "final" to true),
                "state" to mapOf("id" to "q1", "listening" to false, "continuous" to false),
            ),
            sent,
        )
        // The finished session releases its recognizer.
        assertNull(speech.recognizer)
        // A recognizer error ends the session with an error event.
        dart.call(channel, "start", mapOf("id" to "q2"))
        // ERROR_NO_MATCH has the value 7, so the error goes out as android_7.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        ShadowLooper.idleMainLooper()
        // drop(4) skips the four events of the first session, leaving only the error and the
        // closing state.
        assertEquals(
            listOf(
                "error" to mapOf("id" to "q2", "error" to "android_7", "continuous" to false),
                "state" to mapOf("id" to "q2", "listening" to false, "continuous" to false),
            ),
            dart.sent(channel).drop(4).map { it.method to it.arguments },
        )
    }

    @Test
    fun speechSynthesisReportsSpeakingAndTheOutputLevel() {
        app()
        val speech = activity.trackRecorder!!
        val channel = "planit/speech_recognition"
        // Before the engine's onInit reports success, speak is refused with tts_unavailable.
        assertEquals("tts_unavailable", dart.call(channel, "speak", mapOf("id" to "u1", "text" to "Saturn rises")).code)
        // The shadow keeps the init listener, so calling it with SUCCESS plays the engine becoming
        // ready.
        shadowOf(speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(true, dart.call(channel, "speak", mapOf("id" to "u1", "text" to "Saturn rises")).value)
        assertEquals("Saturn rises", shadowOf(speech.tts).lastSpokenText)
        // Robolectric's engine speaks at once and makes no audio, so the output level reads 0.
        assertEquals(
            listOf(
                "speaking" to mapOf("id" to "u1", "speaking" to true),
                "audioLevel" to mapOf("id" to "u1", "source" to "output", "level" to 0.0),
                "speaking" to mapOf("id" to "u1", "speaking" to false),
            ),
            dart.sent(channel).map { it.method to it.arguments },
        )
        // Synthesized audio becomes one level per window: full scale tops the meter, -20 dBFS is 30/42.
        speech.speakingId = "u2"
        // Setting the speaking id and a fresh LevelMeter by hand lets synthesis callbacks be fed
        // for u2 without a speak call.
        speech.pendingSpeech = LevelMeter()
        val progress = shadowOf(speech.tts).utteranceProgressListener
        // The synthesis format is 20 Hz, 16-bit PCM, one channel.
        progress.onBeginSynthesis("u2", 20, AudioFormat.ENCODING_PCM_16BIT, 1)
        // The bytes are little-endian 16-bit samples. FF 7F is 32767, full scale. CD 0C is 3277, a
        // tenth of that, since 20*log10(0.1) = -20 dBFS. Each sample yields its own level.
        progress.onAudioAvailable("u2", byteArrayOf(0xFF.toByte(), 0x7F, 0xCD.toByte(), 0x0C))
        assertEquals(1.0, speech.pendingSpeech!!.levels[0] as Double, 1e-3)
        assertEquals(30.0 / 42.0, speech.pendingSpeech!!.levels[1] as Double, 1e-3)
    }

    @Test
    fun imageClassificationRepliesLabelsAboveTheThreshold() {
        // The model is set before app() and cleared in the tear-down. It scores Sky 0.9 only for a
        // blue top-left pixel, and Cat 0.2 always.
        ImageLabeling.model = ImageLabeling.Model { bitmap ->
            listOf(ImageLabel("Sky", if (bitmap.getPixel(0, 0) == 0xFF0000FF.toInt()) 0.9f else 0.1f, 0), ImageLabel("Cat", 0.2f, 1))
        }
        val file = File(activity.cacheDir, "sky.png")
        val blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF0000FF.toInt()) }
        // The bitmap goes through PNG, so Sky can score 0.9 only if the bridge decodes the bytes
        // back to pixels.
        file.outputStream().use { blue.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app()
        val reply = dart.call("planit/image_classification", "classify", mapOf("bytes" to file.readBytes()))
        // Only one label comes back: Sky at 0.9 clears the threshold, and Cat at 0.2 does not.
        assertEquals(1, (reply.value as List<*>).size)
        val label = (reply.value as List<*>)[0] as Map<*, *>
        assertEquals("Sky", label["label"])
        assertEquals(0.9, label["confidence"] as Double, 1e-6)
        assertEquals("bad_args", dart.call("planit/image_classification", "classify", emptyMap<String, Any>()).code)
    }

    @Test
    fun apkUpdaterResumesPartsReportsProgressAndAsksForInstallPermission() {
        // The payload is 3000 bytes cycling through 0..250, so a misplaced range fails the content
        // check.
        val payload = ByteArray(3000) { (it % 251).toByte() }
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val ranges = ArrayList<String?>()
        // /part0 serves payload bytes 0..999, and /part1 serves bytes 1000..2999.
        for ((index, range) in listOf(0 until 1000, 1000 until 3000).withIndex()) {
            server.createContext("/part$index") { exchange ->
                val body = payload.sliceArray(range)
                // "bytes=1000-" gives 1000, an offset into the part, not into the whole payload.
                val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
                synchronized(ranges) { ranges += exchange.requestHeaders.getFirst("Range") }
                if (from != null) {
                    // For from = 1000 this sends "bytes 1000-1999/2000", followed by 1000 bytes of
                    // body.
                    exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                    exchange.sendResponseHeaders(206, (body.size - from).toLong())
                    exchange.responseBody.use { it.write(body, from, body.size - from) }
                } else {
                    // Without a Range header, the whole part is sent with status 200.
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
            }
        }
        server.start()
        try {
            val base = "http://localhost:${server.address.port}"
            app()
            // Half of the second part is already on disk from an earlier attempt.
            val dir = File(activity.cacheDir, "apk/v2").apply { mkdirs() }
            // The name uses the part URL's hash. The downloader must find these 1000 bytes under
            // it to ask part1 for bytes=1000-, as the ranges assertion expects.
            val second = PartFilePair("$base/part1", dir, "part-1-${Integer.toHexString("$base/part1".hashCode())}.bin")
            // These are the first 1000 bytes of part1, payload bytes 1000..1999.
            second.partFile.writeBytes(payload.sliceArray(1000 until 2000))
            val reply = dart.call(
                "planitearth/apk_installer", "downloadApk",
                mapOf("url" to "v2", "totalBytes" to 3000, "parts" to listOf("$base/part0", "$base/part1")), 10_000,
            )
            // The download completes, but installs are not yet allowed, so the reply asks for that
            // permission.
            assertEquals("install_permission", reply.code)
            // part0 is fetched whole, and part1 resumes from its 1000th byte.
            assertEquals(listOf(null, "bytes=1000-"), ranges)
            assertTrue(payload.contentEquals(File(dir, "update.apk").readBytes()))
            val progress = dart.sent("planitearth/apk_installer").map { it.arguments as Double }
            // After part0, 1000 of 3000 bytes gives 1/3. The last report is exactly 1.0.
            assertEquals(1.0 / 3.0, progress.first(), 0.01)
            assertEquals(1.0, progress.last(), 0.0)
            // Once the user allows installs, the stored APK opens in the installer via FileProvider.
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            val apk = File(dir, "update.apk").path
            assertEquals(apk, dart.call("planitearth/apk_installer", "installApk", mapOf("path" to apk)).value)
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The cache-relative path appears under the FileProvider authority.
            assertEquals("content://com.solriza.planitearth.fileprovider/cache/apk/v2/update.apk", install.data.toString())
            assertEquals("application/vnd.android.package-archive", install.type)
        } finally {
            // Stopping with delay 0 frees the port even when an assertion has failed.
            server.stop(0)
        }
    }

    @Test
    fun alipayAnswersUnpaidThroughTheReplyTask() {
        app()
        val reply = dart.call("planit/alipay", "pay", mapOf("orderInfo" to "app_id=1&biz_content=x"))
        // The reply must be exactly these three keys, with result an empty string.
        assertEquals(mapOf("resultStatus" to "6001", "result" to "", "memo" to "payment not completed"), reply.value)
    }

    @Test
    fun classicBluetoothCloseDropsTheLinkWithoutReportingItLost() {
        bluetooth(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(true, bluetoothSerial("isSupported").value)
        assertTrue(bluetoothSerial("connect", mapOf("address" to "00:11:22:33:44:66")).done)
        val socket = activity.mountClassicBluetoothBridge!!.socket!!
        // close disconnects the socket the bridge held.
        assertTrue(bluetoothSerial("close").done)
        assertFalse(socket.isConnected)
        // After close the bridge holds no open link, so a write fails with this message rather
        // than write_failed.
        assertEquals("Bluetooth serial is not open", bluetoothSerial("write", byteArrayOf(1)).message)
        // The reader of the closed link ends quietly when its stream does.
        shadowOf(socket).inputStreamFeeder.close()
        // The reader thread ends once its stream does. Waiting for no thread of that name to
        // remain shows that it stopped.
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "planitmount-bluetooth-serial" } }
        // A link ended by close sends nothing to Dart, not even disconnected.
        assertTrue(dart.sent("planit/mount_classic_bluetooth").isEmpty())
    }

    @Test
    fun mountWifiJoinThatFindsNoNetworkAnswersNotJoinedAndFreesTheNextJoin() {
        app()
        val channel = "planit/mount_wifi"
        assertEquals(true, dart.call(channel, "canScan").value)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val first = Reply()
        // A join by prefix alone, with no scan results set, registers one network callback.
        dart.invokeMethod(channel, "join", mapOf("prefix" to "AM5"), first)
        // onUnavailable answers the join with could_not_join and frees the bridge for the next
        // join.
        connectivity.networkCallbacks.single().onUnavailable()
        waitFor { first.done }
        assertEquals(mapOf("connected" to false, "reason" to "could_not_join"), first.value)
        // A join by prefix answers with the name it joined under.
        val second = Reply()
        dart.invokeMethod(channel, "join", mapOf("prefix" to "AM5"), second)
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(3))
        waitFor { second.done }
        // The answer names the prefix AM5 itself.
        assertEquals(mapOf("connected" to true, "ssid" to "AM5"), second.value)
        // A release while a join waits answers that join, and the next join is asked for.
        val third = Reply()
        dart.invokeMethod(channel, "join", mapOf("prefix" to "AM5"), third)
        dart.call(channel, "release")
        waitFor { third.done }
        assertEquals(mapOf("connected" to false, "reason" to "released"), third.value)
        val fourth = Reply()
        dart.invokeMethod(channel, "join", mapOf("prefix" to "AM5"), fourth)
        // The fourth join is not refused as busy. Exactly one callback is registered again, so
        // release removed the third join's callback.
        assertNull(fourth.code)
        connectivity.networkCallbacks.single()
    }

    @Test
    fun nikonPairingEndsWhenNoCameraOrTwoCamerasAnswer() {
        val (adapter, _) = nikon()
        val channel = "planit/nikon_classic_pairing"
        assertNull(dart.call(channel, "controllerSeed").code)
        val none = pair("Z f", "n")
        adapter.cancelDiscovery()
        // Discovery finishing with no camera found answers classic_peer_not_found.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        waitFor { none.done }
        assertEquals("classic_peer_not_found", none.code)
        val two = pair("Z f", "t")
        // Two cameras with the same name, both found within the window, answer ambiguous_peer and
        // stop discovery.
        for (address in listOf("00:11:22:33:44:01", "00:11:22:33:44:02")) found(adapter, address, "Z f", BluetoothDevice.DEVICE_TYPE_DUAL)
        waitFor { two.done }
        assertEquals("ambiguous_peer", two.code)
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun apkInstallerOpensTheUnknownSourcesSettingForThisApp() {
        app()
        dart.call("planitearth/apk_installer", "openInstallSettings")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        // The data URI names this app's package, so the setting opens for this app alone.
        assertEquals("package:com.solriza.planitearth", opened.dataString)
    }

    @Test
    fun huaweiSignInOpensTheHmsScreenUnderItsRequestCode() {
        app()
        val bridge = activity.huaweiAuthBridge!!
        val reply = Reply()
        dart.invokeMethod("planit/huawei_auth", "signIn", null, reply)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The sign-in screen is started for a result under this request code. The Reply stays
        // pending on the bridge until that result comes back.
        assertEquals(48219, started.requestCode)
        assertEquals("com.huawei.hwid", started.intent.`package`)
        assertTrue(bridge.pendingResult === reply)
        // While one sign-in waits, a second one is refused.
        assertEquals("huawei_busy", dart.call("planit/huawei_auth", "signIn").code)
    }
}
