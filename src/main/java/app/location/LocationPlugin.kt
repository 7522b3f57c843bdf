/*
 * Keeps the engine's messenger from engine attach to detach, and on each activity attach makes a
 * new LocationStreamHandler on that activity's application context and registers it on both
 * channels. A config-change reattach repeats that setup, and a config-change detach runs the full
 * teardown, which cancels the stream, drops the handler and unregisters both channels.
 */
package app.location

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The location plugin's entry: once an activity is attached, a LocationStreamHandler streams fixes
 * on the event channel "planit/location/updates" and answers "getCurrentLocation" on "planit/location".
 */
class LocationPlugin : FlutterPlugin, ActivityAware {
    /**
     * Set only between onAttachedToEngine and onDetachedFromEngine; onAttachedToActivity needs it
     * set.
     */
    var messenger: BinaryMessenger? = null
    var handler: LocationStreamHandler? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Throws if an activity attaches before the engine has supplied a messenger.
        val messenger = messenger!!
        val handler = LocationStreamHandler(binding.activity.applicationContext)
        this.handler = handler
        EventChannel(messenger, "planit/location/updates").setStreamHandler(handler)
        // The call reaches respond on the handler made in this attach; any other method is
        // answered notImplemented.
        MethodChannel(messenger, "planit/location").setMethodCallHandler { call, result ->
            if (call.method == "getCurrentLocation") handler.respond(result) else result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    /** Stops the stream and clears both channels. */
    override fun onDetachedFromActivity() {
        // onCancel removes the handler's location updates and clears its sink before the reference
        // is dropped.
        handler?.onCancel(null)
        handler = null
        // With the engine already detached the channels are left untouched.
        messenger?.let {
            EventChannel(it, "planit/location/updates").setStreamHandler(null)
            MethodChannel(it, "planit/location").setMethodCallHandler(null)
        }
    }
}
