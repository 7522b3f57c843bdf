package com.solriza.planitearth

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice

/**
 * Orders USB devices by device name, Bluetooth devices by lower-cased name
 * (missing names as empty), and plan items by name.
 */
internal class DeviceComparator(private val kind: Int) : Comparator<Any> {
    /**
     * The argument types must match kind, or the casts throw ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int = when (kind) {
        // Kinds 0 and 1 both compare USB devices by deviceName.
        1, 0 -> compareValues((a as UsbDevice).deviceName, (b as UsbDevice).deviceName)
        2 -> compareValues(
            ((a as BluetoothDevice).name ?: "").lowercase(),
            ((b as BluetoothDevice).name ?: "").lowercase()
        )
        else -> compareValues((a as PlanItem).name, (b as PlanItem).name)
    }
}
