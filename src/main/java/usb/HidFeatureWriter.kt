package usb

import com.solriza.planitearth.Exposure
import com.solriza.planitearth.GuardedUsbConnection
import com.solriza.planitearth.SensorGeometry

/**
 * The ASI6200's control link for one frame geometry: vendor writes, and the exposure that was last
 * configured. A failed transfer leaves it invalid until the camera is initialized again.
 */
class HidFeatureWriter(val device: GuardedUsbConnection, val geometry: SensorGeometry) {
    var amplifier: Int = 0
    var valid: Boolean = true
    /** The configured exposure; null until one is set. */
    var value: Exposure? = null

    /** One vendor OUT write without data; a failed transfer throws and marks the link invalid. */
    fun writeControl(request: Int, value: Int, index: Int) {
        if (device.transfer(0x40, request, value, index, null, 0, 500) != 0) {
            valid = false
            throw IllegalStateException("ASI6200 control transfer failed")
        }
    }

    /** Null when the link is usable, else the message that asks for a new initialization. */
    private fun error(): String? =
        if (valid) null else "ASI6200 requires reinitialization after a failed control transfer"

    fun applyMode(mode: Int): String? = error()

    fun waitSettled(timeoutMs: Int): String? = error()

    fun waitIdle(timeoutUs: Long): String? = error()
}
