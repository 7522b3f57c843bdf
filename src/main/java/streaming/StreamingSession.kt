package streaming

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import com.solriza.planitearth.FrameStream
import com.solriza.planitearth.Model

/** A streaming QHY camera: its open connection, the frame reader and the model it runs as. */
class StreamingSession(
    val connection: UsbDeviceConnection,
    val device: UsbDevice,
    val reader: FrameStream,
    val format: Model,
    val flags: Int,
) {
    /** Stops the reader, logging into log, releases every interface and closes. */
    fun deliver(log: MutableList<String>?) {
        reader.stop(log)
        for (i in 0 until device.interfaceCount) runCatching { connection.releaseInterface(device.getInterface(i)) }
        connection.close()
    }
}
