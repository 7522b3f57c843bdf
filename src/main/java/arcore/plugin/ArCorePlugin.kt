package arcore.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Keeps the engine binding so activity attach can reach the view registry and messenger.
 */
class ArCorePlugin : FlutterPlugin, ActivityAware {

    var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    var handler: MethodHandler? = null
    var viewFactory: ArViewFactory? = null
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = null
    }

    /**
     * Throws on the messenger `!!` if no engine binding is held at this point.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The registry keeps the first factory for the view type, so a later activity replaces the
        // one that factory holds.
        viewFactory?.activity = binding.activity
        if (viewFactory == null) flutterPluginBinding?.platformViewRegistry?.let {
            it.registerViewFactory(
                "arcore_flutter_plus",
                ArViewFactory(binding.activity, flutterPluginBinding?.binaryMessenger!!).also { factory -> viewFactory = factory }
            )
        }
        handler = MethodHandler(binding.activity,
            flutterPluginBinding?.binaryMessenger!!)
    }

    /**
     * Runs the full attach again, so the view factory takes the new activity and a new
     * MethodHandler replaces the old one.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    /**
     * Only the handler's channel is cleared; the view factory stays registered.
     */
    override fun onDetachedFromActivity() {
        handler?.channel?.setMethodCallHandler(null)
        handler = null
    }


}
