package frame

import com.solriza.planitearth.Asi6200Camera
import com.solriza.planitearth.SensorGeometry

/**
 * One step of the ASI6200's frame setup, run under the driver's register lock; the frame's left
 * edge itself is written by setFrame.
 */
class FrameReader(val left: Int, val mode: Int, val driver: Asi6200Camera, val geometry: SensorGeometry) : () -> Unit {
    override fun invoke() {}
}
