package session

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface

/** A USB camera connection taken out of its session, with what closing it needs. */
class StreamingSession(
    val connection: UsbDeviceConnection?,
    val usbInterface: UsbInterface?,
    val readThread: Thread?,
    val sessionId: Long?,
)
