/*
 * Passes USB control transfers straight to the device connection. Once an abort is requested and
 * confirmed, it returns -1 without any transfer.
 */
package app.device2

import app.device.DeviceCommandTask
import kotlin.jvm.internal.Ref

class UsbControlChannel(
    val abortFlag: Ref.BooleanRef,
    val abortCheck: DeviceCommandTask,
    val connection: android.hardware.usb.UsbDeviceConnection,
) : Transport {

    override fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        // abortCheck() runs only while the flag is set, and both must hold to refuse.
        if (abortFlag.element && abortCheck()) return -1
        return connection.controlTransfer(
            requestType,
            request,
            value,
            index,
            buffer,
            offset,
            length,
        )
    }
}
