package processing

import com.solriza.planitearth.CameraModel
import java.nio.ByteBuffer

/**
 * The frame hook of a 16-bit preview (ZWO, ToupTek or QHY; not a parameter program, Player One or
 * ASI120 Mini); it is handed each frame before conversion.
 */
class MonochromeFrameProcessor(val byteCount: Int, val cameraModel: CameraModel?) : (ByteBuffer) -> Unit {
    // The SDK-free intensity step for this camera is not part of this code: frames pass unchanged.
    override fun invoke(frame: ByteBuffer) {}
}
