/*
 * Represents a zero-argument function whose kind decides what left and right are and what runs.
 * Kinds 1 to 4 OR a flag or callable with another callable, evaluating the right side only when
 * the left is false. Kinds 5 and 7 open an HID interface for an EAF or EFW bridge, probing 64-byte
 * and then 16-byte reports. Kind 6 moves an EFW to a slot and polls until it arrives, and kind 0
 * writes exposure timing registers. Kinds that produce a value return it directly, and every other
 * kind falls through to return Unit.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.util.Log
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class MultiTaskCallable(val left: Any?, val right: Any?, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            // A result that is not a Boolean throws ClassCastException.
            2 -> return (left as MultiTaskCallable).invoke() as Boolean || (right as () -> Any?).invoke() as Boolean
            3 -> return (left as AtomicBoolean).get() || (right as () -> Any?).invoke() as Boolean
            4 -> return (left as MultiTaskCallable).invoke() as Boolean || (right as () -> Any?).invoke() as Boolean
            6 -> {
                val call = left as MethodCall
                val session = right as EfwUsbBridge
                // A missing slot argument fails with "invalid_slot" before any USB traffic.
                val slot = call.argument<Number>("slot")?.toInt()
                    ?: throw FujiStateException("invalid_slot", "A filter slot is required")
                val first = session.readStatus()
                // require throws IllegalArgumentException for out-of-range slots, such as slot 0,
                // or slot 8 when slotCount is 7.
                require(slot in 1..first.slotCount) { "Filter slot $slot is outside 1..${first.slotCount}" }
                // When the wheel is already resting at the slot, the current status is returned
                // without a move command.
                if (slot == first.slot && !first.moving) return first.toMap()
                session.moveTo(slot)
                // The status is polled every 250 ms for up to 30 s, which is about 120 reads
                // before timing out.
                val deadline = System.currentTimeMillis() + 30_000
                var latest = first
                while (System.currentTimeMillis() < deadline) {
                    Thread.sleep(250)
                    latest = session.readStatus()
                    // The move counts as finished only when the wheel has stopped and is at the
                    // requested slot.
                    if (!latest.moving && latest.slot == slot) return latest.toMap()
                }
                throw FujiStateException("move_timeout", "The EFW did not reach slot $slot (last position ${latest.slot})")
            }

            8 -> (left as MainActivity).runOnUiThread(left::showMainlandBuildDialog)
            0 -> {
                val exposure = left as Exposure
                val feature = right as DeviceState
                // A null lastTiming counts as short mode, and the flags change only when the mode
                // differs. Entering long mode sets 0x40 then 0x80, and leaving it clears them in
                // reverse order.
                if (exposure.longMode != (feature.lastTiming?.longMode ?: false)) {
                    if (exposure.longMode) {
                        feature.setFlag(0, 0x40, true)
                        feature.setFlag(0, 0x80, true)
                    } else {
                        feature.setFlag(0, 0x80, false)
                        feature.setFlag(0, 0x40, false)
                    }
                }
                // The frame value is written as three bytes, low byte first, to registers 16 to 18
                // between writes of 1 and 0 to register 1. The finally block returns register 1 to
                // 0 even if a write throws. For example, 0x012345 writes 0x45, 0x23 and 0x01.
                feature.writeRegister(0xbd, 1, 1)
                try {
                    for (i in 0..2) feature.writeRegister(0xbd, 16 + i, (exposure.frame ushr (i * 8)) and 0xff)
                } finally {
                    feature.writeRegister(0xbd, 1, 0)
                }
                // Only the low 16 bits of the shutter value are written, low byte first, so 0x1234
                // writes 0x34 to register 22 and 0x12 to register 23.
                for (i in 0..1) feature.writeRegister(0xb6, 22 + i, (exposure.shutter ushr (i * 8)) and 0xff)
            }

            1 -> return ((left as ValueChangeCheck)() as Boolean || (right as AtomicBoolean).get())
            5 -> {
                val bridge = left as EafUsbBridge
                val device = right as android.hardware.usb.UsbDevice
                // Any open connection is closed before the device is reopened.
                bridge.closeDevice()
                // Interface class 3 is the USB HID class, and the first such interface is used.
                val hid = (0 until device.interfaceCount).map { device.getInterface(it) }
                    .firstOrNull { it.getInterfaceClass() == 3 }
                    ?: throw FujiStateException("", "The attached EAF exposes no HID interface")
                val connection = bridge.usb().openDevice(device)
                // On a failed claim the connection is closed before throwing, so it is not left
                // open.
                if (connection == null || !connection.claimInterface(hid, true)) {
                    connection?.close()
                    throw FujiStateException("open_failed", "Could not claim the EAF HID interface")
                }
                bridge.connection = connection
                bridge.hidInterface = hid
                bridge.packetSize = 64
                var firmware = 0
                try {
                    val query = bridge.readReport(ByteArray(0))
                    // Bytes 5 and 6 form a big-endian firmware number, so 0x01 and 0x50 give
                    // 0x150, which enables extended positions. A reply of 6 bytes or fewer leaves
                    // the firmware at 0.
                    if (query.size > 6) firmware = ((query[5].toInt() and 0xff shl 8)) or (query[6].toInt() and 0xff)
                    bridge.extendedPosition = firmware >= 0x150
                    bridge.readStatus()
                    Log.i("", "opened ${device.deviceName}, report=${bridge.packetSize} firmware=$firmware")
                } catch (e: Exception) {
                    // Any failure on the 64-byte path retries with 16-byte reports and without
                    // extended positions.
                    bridge.packetSize = 16
                    try {
                        bridge.readReport(ByteArray(0))
                        bridge.extendedPosition = false
                        bridge.readStatus()
                        Log.i("", "opened ${device.deviceName}, report=${bridge.packetSize}")
                    } catch (error: Exception) {
                        bridge.closeDevice()
                        throw FujiStateException("not_responding", "The EAF did not answer HID feature reports: ${error.message}")
                    }
                }
                // Unlike kind 7, a successful open returns null instead of a status map.
                return null
            }

            7 -> {
                val bridge = left as EfwUsbBridge
                val device = right as UsbDevice
                bridge.closeConnection()
                val hid = (0 until device.interfaceCount).map { device.getInterface(it) }
                    .firstOrNull { it.getInterfaceClass() == 3 }
                    ?: throw FujiStateException("", "The attached EFW exposes no HID interface")
                val connection = bridge.usbManager.openDevice(device)
                if (connection == null || !connection.claimInterface(hid, true)) {
                    connection?.close()
                    throw FujiStateException("open_failed", "Could not claim the EFW HID interface")
                }
                bridge.connection = connection
                bridge.hidInterface = hid
                bridge.device = device
                var last: Throwable? = null
                // The first report size that answers returns its status, and last keeps the latest
                // error for the failure message.
                for (packetSize in intArrayOf(64, 16)) {
                    bridge.packetSize = packetSize
                    val status = try {
                        bridge.readReport(ByteArray(0))
                        bridge.readStatus().also {
                            Log.i("", "opened ${device.deviceName}, report=${bridge.packetSize} slots=${it.slotCount}")
                        }
                    } catch (error: Exception) {
                        last = error
                        continue
                    }
                    return status.toMap()
                }
                bridge.closeConnection()
                throw FujiStateException("not_responding", "The EFW did not answer HID feature reports: ${last?.message}")
            }

            9 -> {
                val activity = left as PrivacyConsentActivity
                val textView = right as TextView
                var usedFallback = false
                // Fall back to the secondary text source when the primary one fails.
                val text = try {
                    // text is null when both sources fail, and usedFallback stays true whenever
                    // the primary source threw.
                    activity.fetchPrivacyPolicy()
                } catch (e: Exception) {
                    usedFallback = true
                    try {
                        activity.loadLocalPolicy()
                    } catch (error: Exception) {
                        null
                    }
                }
                // The result and the fallback flag are handed to the UI thread, with the flag
                // wrapped in a BooleanRef.
                activity.runOnUiThread(CameraTask(activity, text, textView, kotlin.jvm.internal.Ref.BooleanRef().apply { element = usedFallback }, 3))
            }

            else -> ToupTekCamera.resetRegisters(
                ControlSender(left as UsbDeviceConnection, 5),
                (right as CameraProfile2).bitDepth
            )
        }
        return Unit
    }
}
