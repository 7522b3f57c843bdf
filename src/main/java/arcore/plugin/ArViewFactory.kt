package arcore.plugin

import android.app.Activity
import android.content.Context
import app.ar.AugmentedFacePlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Makes the AR view for each "arcore_flutter_plus" platform view; creation args may set "debug". */
class ArViewFactory(var activity: Activity, val messenger: BinaryMessenger) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        AugmentedFacePlugin(activity, context, messenger, viewId, (args as? Map<*, *>)?.get("debug") == true)
}
