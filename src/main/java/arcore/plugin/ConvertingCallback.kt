/*
 * Wraps a one-argument callback and uses kind to choose how the incoming value is cast and
 * converted before inner receives it.
 */
package arcore.plugin

import android.util.Log
import mapping.TrackableMapper
import measure.Measurement
import tracking.ArTrackable

class ConvertingCallback(val kind: Int, val inner: (Any?) -> Unit) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when {
            kind == 0 -> {
                val value = p1 as Boolean
                Log.i("ArCoreFlutterPlugin", "handler")
                inner.invoke(value)
            }

            kind == 2 ->{

                // The measurement's value is widened to Double.
                inner.invoke((p1 as Measurement).value().toDouble())
            }

            kind == 1 ->{
                inner.invoke(p1 as Int)
            }


            else ->  inner.invoke((p1 as List<ArTrackable>).map {

                TrackableMapper.convert(it)

            })
        }


    }
}
