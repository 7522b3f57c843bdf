/*
 * Runs one of many small actions from a single callable, picked by an integer kind, with receiver
 * and payload cast to the types that branch expects. Most branches only have side effects and end
 * with Unit. These include unregistering camera or network callbacks, replying to Flutter results,
 * pushing events to sinks, writing register bytes and posting work to the UI thread. Other
 * branches return a value: boolean combinations of other tasks, HID opening of a focuser or filter
 * wheel, moving the wheel to a slot, and choosing video qualities the camera and encoders support.
 */
package app.device

import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.net.ConnectivityManager
import android.util.Log
import android.util.Size
import android.widget.TextView
import app.dispatch.DispatchTask
import app.equipment.FilterWheelDevice
import app.equipment.FilterWheelException
import app.equipment.FocuserDevice
import app.equipment.FocuserException
import app.equipment.RegisterSettings
import app.equipment.RunnableTaskB
import app.equipment.TransferContext
import app.equipment.TransferScheduler
import app.events.EventSinkHolder
import app.events.EventSinkHolderB
import app.location.LocationStreamHandler
import app.recorder.CaptureEventListener
import app.recorder.ResultHolder
import app.recording.CaptureConfig
import app.recording.CaptureSequence
import app.session.RecorderHolder
import app.tasks.RunnableTask
import com.solriza.planitearth.MainActivity
import com.solriza.planitearth.PrivacyConsentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Callers must pair each kind with the types its branch casts to, because a mismatch fails with
 * ClassCastException inside invoke. Implementing () -> Any? lets an instance stand anywhere a
 * plain lambda is expected, which cases 19 and 21 use to nest tasks.
 */
class DeviceCommandTask(val kind: Int, val receiver: Any?, val payload: Any?) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            // Kinds 1 and 3 both unregister from a CameraManager, but with different callback
            // types.
            1 -> (receiver as CameraManager).unregisterAvailabilityCallback(payload as F.G_2)
            2 -> {
                val cameras = receiver as F.f0_2
                val cb = payload as F.b0_2
                cameras.c.unregisterAvailabilityCallback(cb)
            }
            4 -> (receiver as ResultHolder).result.success(payload)
            5 -> {
                // The block receives body::success as a callback, so the reply is sent only when
                // the block calls it. Only exceptions thrown while the block runs on this thread
                // become error replies.
                val block = receiver as ((Any?) -> Unit) -> Any?
                val body = payload as ResultHolder
                try { block.invoke(body::success) } catch (e: Exception) { CaptureEventListener.replyError(body, e) }
            }
            6 -> {
                val block = receiver as () -> Any?
                val result = payload as ResultHolder
                try {
                    val value = block.invoke()
                    // Blocks declared to return nothing yield Unit, which is mapped to a null
                    // reply.
                    result.success(if (value == Unit) null else value)
                } catch (e: Exception) {
                    CaptureEventListener.replyError(result, e)
                }
            }
            7 -> {
                val listener = receiver as CaptureEventListener
                val config = payload as CaptureConfig
                // The map on the right of + wins on duplicate keys, so an extras entry named
                // "sampleRate" is overwritten by config.sampleRate.
                listener.channel.invokeMethod("onConfigChanged", config.extras + mapOf("sampleRate" to config.sampleRate, "numChannels" to config.numChannels, "bitRate" to config.bitRate))
            }
            8 -> (receiver as RecorderHolder).listener.onError(payload as Throwable)
            10 -> {
                val holder = receiver as EventSinkHolder
                val data = payload as ByteArray
                // With no sink attached, the safe call drops the event without error.
                holder.sink?.success(data)
            }
            11 -> {
                val holder = receiver as EventSinkHolder
                val e = payload as Exception
                // The error code is always "-1". The message falls back to toString when the
                // exception has none, and the details are null when there is no cause.
                holder.sink?.error("-1", e.message ?: e.toString(), e.cause?.toString())
            }
            12 -> {
                val holder = receiver as EventSinkHolderB
                val sequence = payload as CaptureSequence
                holder.sink?.success(sequence.toEvent())
            }
            13 -> {
                val holder = receiver as EventSinkHolderB
                val e = payload as Exception
                holder.sink?.error("-1", e.message ?: e.toString(), e.cause?.toString())
            }
            14 -> {
                val tracker = receiver as B.h1_2
                val cm = payload as ConnectivityManager
                // Removing the last tracker unregisters the shared callback and resets the shared
                // fields, all inside the same lock. A later registration then does not see a
                // half-torn-down state.
                synchronized(Y2.j_2.b) {
                    Y2.j_2.c.remove(tracker)
                    if (Y2.j_2.c.isEmpty()) {
                        U2.z_2.e().a(Y2.n_2.a, "NetworkRequestConstraintController unregister shared callback")
                        cm.unregisterNetworkCallback(Y2.j_2.a)
                        Y2.j_2.f = null
                        Y2.j_2.d = null
                        Y2.j_2.e = false
                    }
                }
            }
            15 -> {
                val constraintsCmdRouter = receiver as Z2.c_2
                val tracker = payload as Z2.a_2
                val tracker1 = constraintsCmdRouter.a
                synchronized(tracker1.c) {
                    // Because && short-circuits, d() runs only when this tracker was actually
                    // present and its removal left the set empty.
                    if (tracker1.d.remove(tracker) && tracker1.d.isEmpty()) {
                        tracker1.d()
                    }
                }
            }
            16 -> {
                val worker2 = receiver as V2.t_2
                val id = payload as UUID
                val workDatabase = worker2.c
                // The call to o() is reached only if d3.f_2.a returns normally, while l() runs in
                // every case. V2.i_2.b follows the finally block, so it is skipped when the body
                // throws.
                workDatabase.b()
                try {
                    val uuid = id.toString()
                    d3.f_2.a(worker2, uuid)
                    workDatabase.o()
                } finally {
                    workDatabase.l()
                }
                V2.i_2.b(worker2.b, workDatabase, worker2.e)
            }
            17 -> {
                val form = receiver as RegisterSettings
                val target = payload as n1.s_2
                // The elvis operator binds tighter than !=, so a null target.e compares as false.
                // For example, enabled true against null calls b(64, true) and then b(128, true).
                // Disabling uses the mirrored order, 128 before 64.
                if (form.enabled != (target.e as RegisterSettings?)?.enabled ?: false) {
                    if (form.enabled) {
                        target.b(64, true)
                        target.b(128, true)
                    } else {
                        target.b(128, false)
                        target.b(64, false)
                    }
                }
                // The j(189, 1, 1) and j(189, 1, 0) calls bracket the three byte writes, and the
                // finally block makes sure the closing call runs even when a write throws.
                target.j(189, 1, 1)
                try {
                    for (i in 0 until 3) {
                        // Bytes are written low first. 0x123456 gives 0x56 at index 16, 0x34 at 17
                        // and 0x12 at 18, and bits above 23 are dropped.
                        target.j(189, 16 + i, (form.threeByteValue ushr (i * 8)) and 255)
                    }
                } finally {
                    target.j(189, 1, 0)
                }
                for (i in 0 until 2) {
                    // These two bytes go outside the bracket above. 0x1234 gives 0x34 at index 22
                    // and 0x12 at 23.
                    target.j(182, 22 + i, (form.twoByteValue ushr (i * 8)) and 255)
                }
            }
            // Kinds 18 to 21 are short-circuit ORs, where the right side runs only when the left
            // is false. Kinds 19 and 21 behave identically.
            18 -> return (receiver as () -> Any?).invoke() as Boolean || (payload as AtomicBoolean).get()
            19 -> return (receiver as DeviceCommandTask).invoke() as Boolean || (payload as () -> Any?).invoke() as Boolean
            20 -> return (receiver as AtomicBoolean).get() || (payload as () -> Any?).invoke() as Boolean
            21 -> return (receiver as DeviceCommandTask).invoke() as Boolean || (payload as () -> Any?).invoke() as Boolean
            22 -> {
                // Open the EAF's HID interface: 64 byte reports first, 16 byte reports as a fallback.
                val focuser = receiver as FocuserDevice
                val usbDevice = payload as UsbDevice
                // Closing first means reopening does not keep the previous connection held.
                focuser.close() // release a previous session, if any
                // Only the first HID interface, in interface index order, is used.
                val hidInterface = (0 until usbDevice.interfaceCount)
                    .map { usbDevice.getInterface(it) }
                    .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
                    ?: throw FocuserException("", "The attached EAF exposes no HID interface")
                val conn = focuser.usbManager().openDevice(usbDevice)
                // On a failed claim the connection just opened is closed before throwing, and the
                // focuser fields are left unassigned.
                if (conn == null || !conn.claimInterface(hidInterface, true)) {
                    conn?.close()
                    throw FocuserException("open_failed", "Could not claim the EAF HID interface")
                }
                focuser.connection = conn
                focuser.hidInterface = hidInterface
                focuser.reportSize = 64
                try {
                    val firmware = focuser.sendFeatureReport(byteArrayOf())
                    // Bytes 5 and 6 form a big-endian number, and masking with 0xFF undoes sign
                    // extension. For example, 0x01 and 0x60 give 0x0160, which is at least 0x0150,
                    // so recentFirmware is true. A reply of 6 bytes or fewer gives 0.
                    val hw = if (firmware.size > 6) ((firmware[5].toInt() and 0xFF) shl 8) or (firmware[6].toInt() and 0xFF) else 0
                    focuser.recentFirmware = hw >= 0x0150
                    focuser.readState()
                    Log.i("", "opened ${usbDevice.deviceName}, report=${focuser.reportSize} firmware=$hw")
                } catch (e: Exception) {
                    // Any failure on the 64-byte path, including readState, triggers one retry
                    // with 16-byte reports and recentFirmware forced false. If that also fails,
                    // only the second error's message is reported.
                    focuser.reportSize = 16
                    try {
                        focuser.sendFeatureReport(byteArrayOf())
                        focuser.recentFirmware = false
                        focuser.readState()
                        Log.i("", "opened ${usbDevice.deviceName}, report=${focuser.reportSize}")
                    } catch (e1: Exception) {
                        focuser.close()
                        throw FocuserException("not_responding", "The EAF did not answer HID feature reports: " + e1.message)
                    }
                }
                // Returns null here, not Unit.
                return null
            }
            23 -> {
                val call = receiver as MethodCall
                val dev = payload as FilterWheelDevice
                // A missing or null slot throws. Fractional numbers are truncated, so 2.7 becomes
                // slot 2.
                val slot = call.argument<Number>("slot")?.toInt() ?: throw FilterWheelException("invalid_slot", "A filter slot is required")
                var state = dev.readState()
                // Slots are 1-based. An out-of-range slot raises IllegalArgumentException, not
                // FilterWheelException.
                require(slot in 1..state.slotCount) { "Filter slot $slot is outside 1..${state.slotCount}" }
                // No command is sent when the wheel is already stopped at the requested slot.
                if (slot != state.position || state.moving) {
                    dev.sendCommand(byteArrayOf())
                    // Polls every 250 ms and blocks the calling thread for up to 30 s. The
                    // deadline is checked before each sleep, and the loop ends only when the wheel
                    // is stopped at the requested slot.
                    val deadline = System.currentTimeMillis() + 30_000L
                    do {
                        if (System.currentTimeMillis() >= deadline) {
                            throw FilterWheelException("move_timeout", "The EFW did not reach slot $slot (last position ${state.position})")
                        }
                        Thread.sleep(250)
                        state = dev.readState()
                    } while (state.moving || state.position != slot)
                }
                return state.toResult()
            }
            24 -> {
                // Open the EFW's HID interface: 64 byte reports first, 16 byte reports as a fallback.
                val wheel = receiver as FilterWheelDevice
                val usbDevice = payload as UsbDevice
                wheel.close() // release a previous session, if any
                val hidInterface = (0 until usbDevice.interfaceCount)
                    .map { usbDevice.getInterface(it) }
                    .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
                    ?: throw FilterWheelException("", "The attached EFW exposes no HID interface")
                val conn = wheel.usbManager().openDevice(usbDevice)
                if (conn == null || !conn.claimInterface(hidInterface, true)) {
                    conn?.close()
                    throw FilterWheelException("open_failed", "Could not claim the EFW HID interface")
                }
                wheel.connection = conn
                wheel.hidInterface = hidInterface
                // Unlike the focuser branch, this branch also stores the UsbDevice itself.
                wheel.device = usbDevice
                var lastError: Exception? = null
                // The 64-byte size is tried first and then 16. The first size whose probe and
                // readState both succeed returns at once, and a failure records the error and
                // moves on.
                for (report in intArrayOf(64, 16)) {
                    wheel.reportSize = report
                    val state = try {
                        wheel.sendFeatureReport(byteArrayOf())
                        val current = wheel.readState()
                        Log.i("", "opened ${usbDevice.deviceName}, report=${wheel.reportSize} slots=${current.slotCount}")
                        current
                    } catch (e: Exception) {
                        lastError = e
                        continue
                    }
                    return state.toResult()
                }
                wheel.close()
                // Reached only when both report sizes failed, and it carries the 16-byte attempt's
                // message.
                throw FilterWheelException("not_responding", "The EFW did not answer HID feature reports: " + lastError?.message)
            }
            25 -> {
                val act = receiver as MainActivity
                val mc = payload as MethodChannel
                act.runOnUiThread(RunnableTask(mc, 9))
            }
            26 -> {
                val act = receiver as PrivacyConsentActivity
                val text = payload as TextView
                // The flag is set whenever loadConsent threw, even if the fallback then succeeded.
                // The body is null only when both loads failed.
                val failed = Ref.BooleanRef()
                val body = try { act.loadConsent() } catch (e: Exception) {
                    failed.element = true
                    try { act.loadConsentFallback() } catch (e2: Exception) { null }
                }
                // Loading runs on the current thread, and only the view update is posted to the UI
                // thread.
                act.runOnUiThread(DispatchTask(act, body, text, failed, 9))
            }
            27 -> {
                val ctap = receiver as UsbDeviceConnection
                val fas = payload as TransferContext
                TransferScheduler.submit(RunnableTaskB(ctap, 5), fas.queue)
            }
            28 -> {
                receiver as p0.F_2
                val p = payload as i0.r_2
                val mime = p.b
                val cameraInfo = p.c

                // Each early exit returns the no-argument i0.q_2().
                val profile = p0.F_2.a(mime) ?: return i0.q_2()

                val dynamicRanges = cameraInfo.a()
                if (dynamicRanges.isEmpty()) return i0.q_2()

                // Dynamic ranges for which some encoder supports this mime type
                val encodable = LinkedHashSet<L.K_2>()
                // A range counts as encodable when any entry in support.a has a non-empty list for
                // this mime. The contents of found are only tested for emptiness.
                for ((range, support) in o0.e_2.g.value) {
                    val found = ArrayList<Any?>()
                    for (byMime in support.a.values) {
                        val forMime = byMime[mime]
                        if (forMime != null) {
                            found.addAll(forMime)
                        }
                    }
                    if (found.isNotEmpty()) {
                        encodable.add(range)
                    }
                }
                // The intersection keeps the camera's order of dynamicRanges.
                val ranges = dynamicRanges.intersect(encodable)
                if (ranges.isEmpty()) return i0.q_2()

                // Per quality, the first typical size the camera offers and the profile accepts
                val resolutions = cameraInfo.o(34).toHashSet()
                val qualities = ArrayList(i0.t_2.i).filterIsInstance<i0.f_2>()
                // For each quality, the first size in m that the camera offers and the profile
                // accepts is chosen, and qualities with no such size are dropped. For example, if
                // m lists 3840x2160 before 4096x2160 and the camera offers only the latter, the
                // latter is chosen.
                val chosen = qualities.mapNotNull { quality ->
                    quality.m.firstOrNull {
                        val size = it as Size
                        resolutions.contains(size) && profile.e(size.width, size.height)
                    }?.let { quality to (it as Size) }
                }.toMap()
                return if (chosen.isEmpty()) i0.q_2() else i0.q_2(ranges, chosen)
            }
            3 -> (receiver as CameraManager).unregisterAvailabilityCallback(payload as F.b0_2)
            // Kinds 0 and 9 both invoke a B.v1_2, with different payload types.
            0 -> (receiver as B.v1_2).invoke(payload as F.d_2)
            9 -> (receiver as B.v1_2).invoke(payload as Exception)
            else -> (receiver as LocationStreamHandler).respond(payload as MethodChannel.Result)
        }
        // Branches without their own return end here, so their result is Unit.
        return Unit
    }
}
