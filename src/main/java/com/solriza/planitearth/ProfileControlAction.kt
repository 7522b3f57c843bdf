package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection

/** Stops a protocol-2 ToupTek camera: its register reset, with the profile's transfer timeout. */
class ProfileControlAction(val connection: UsbDeviceConnection, val profile: CameraProfile2, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = ToupTekCamera.resetRegisters(ControlSender(connection, kind), profile.bitDepth)
}
