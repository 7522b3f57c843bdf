/*
 * Sends the outcome of an operation back to a Flutter method call, with kind choosing how the
 * value is cast and shaped. Kinds 0 to 3 call result.success directly. Kind 4 and the fallback
 * branch post runnables to the main looper, so the reply runs on the main thread.
 */
package arcore.plugin

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.device2.ResultErrorRunnable
import app.invalidation.DispatchTask
import app.location.LocationStreamHandler
import com.solriza.planitearth.MainActivity
import io.flutter.plugin.common.MethodChannel
import labeling.ImageLabel
import payload.ResultPayload

class ResultCallback(val kind: Int, val result: MethodChannel.Result) :
    (Any?) -> Unit {

    /**
     * This constructor always sets kind 3, the location reply.
     */
    constructor(result: MethodChannel.Result, streamHandler: LocationStreamHandler) : this(3, result)

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val available = p1 as Boolean
                Log.i("ArCoreFlutterPlugin", "checkArCoreApkAvailability handler")
                result.success(available)
            }

            1 -> {
                // Each label becomes a map, so a label "tree" with confidence 0.8f is sent as
                // label "tree" and confidence 0.8 as a Double.
                result.success((p1 as List<ImageLabel>).map {
                    mapOf("label" to it.label, "confidence" to it.confidence.toDouble())
                })
            }

            2 -> {
                val value = p1 as String
                MainActivity.statusFlag
                result.success(value)
            }

            3 -> {
                result.success(LocationStreamHandler.locationToMap(p1 as Location))
            }

            4 -> {
                val payload = p1 as ResultPayload
                Handler(Looper.getMainLooper()).post(DispatchTask(result, payload, 15))
            }

            else -> {
                // Any kind outside 0 to 4 expects an Exception, and a value of another type makes
                // this cast throw ClassCastException.
                val error = p1 as Exception
                Handler(Looper.getMainLooper()).post(ResultErrorRunnable(error, result))
            }
        }
    }

}
