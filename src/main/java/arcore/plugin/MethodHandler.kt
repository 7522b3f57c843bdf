/*
 * Registers itself on its channel as it is built and answers two availability checks through
 * ArCoreApk for the given activity; any other method gets notImplemented.
 */
package arcore.plugin

import android.app.Activity
import android.util.Log
import com.google.ar.core.ArCoreApk
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Answers the plugin's own channel "arcore_flutter_plus": whether ARCore can run on this device. */
class MethodHandler(val activity: Activity, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "arcore_flutter_plus")

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkArCoreApkAvailability" -> {
                Log.i("ArCoreFlutterPlugin", "checkArCoreApkAvailability")
                // Answers the availability's isSupported flag, whereas the next check is true only
                // for SUPPORTED_INSTALLED, so a supported device without ARCore installed answers
                // true here and false there.
                result.success(ArCoreApk.getInstance().checkAvailability(activity).isSupported)
            }
            "checkIfARCoreServicesInstalled" ->
                result.success(ArCoreApk.getInstance().checkAvailability(activity) == ArCoreApk.Availability.SUPPORTED_INSTALLED)
            else -> result.notImplemented()
        }
    }
}
