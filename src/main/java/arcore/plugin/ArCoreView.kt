/*
 * Abstract base for an AR platform view that opens its own method channel per view id and answers
 * calls on that channel itself. Construction first checks the device's OpenGL ES version. Below
 * 3.0 it shows a message and finishes the activity, so no scene view or lifecycle listener is
 * created. Otherwise it builds the Sceneform view, asks for permission and registers for activity
 * lifecycle callbacks. Subclasses supply setupScene, and dispose undoes the registration and tears
 * the scene down.
 */
package arcore.plugin

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import com.google.ar.sceneform.ArSceneView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import lifecycle.ActivityLifecycleListener
import permission.PermissionHelper

abstract class ArCoreView(
    val activity: Activity,
    context: Context?,
    messenger: BinaryMessenger,
    id: Int,
    val debug: Boolean
) : PlatformView, MethodChannel.MethodCallHandler {

    val REQUEST_CODE = 291

    /**
     * The channel name is the base name plus an underscore and the view id, so id 4 gives
     * "arcore_flutter_plus_4" and each view's calls stay separate.
     */
    val channel: MethodChannel = MethodChannel(messenger, "arcore_flutter_plus" + "_$id")
    var arSceneView: ArSceneView? = null
    lateinit var activityLifecycleCallbacks: ActivityLifecycleListener
    /**
     * Becomes true only when the OpenGL check passes and the scene view is built.
     */
    var sceneReady = false

    init {
        channel.setMethodCallHandler(this)

        val openGlVersionString =
            (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .deviceConfigurationInfo
                .glEsVersion

        // glEsVersion is a string such as "3.2", parsed as a number, so a device reporting "2.0"
        // takes the failure branch.
        if (openGlVersionString.toDouble() < 3.0) {
            Log.e("Z4.b3", "Sceneform requires OpenGL ES 3.0 later")
            Toast.makeText(activity, "Sceneform requires OpenGL ES 3.0 or later", Toast.LENGTH_LONG)
                .show()
            activity.finish()
        } else {
            sceneReady = true
            arSceneView = ArSceneView(context)
            // Limits how far away content is still drawn.
            arSceneView?.scene?.camera?.farClipPlane = 50f
            PermissionHelper.requestPermission(activity, REQUEST_CODE)
            activityLifecycleCallbacks = ActivityLifecycleListener(this, 2)
            activity.application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        }
    }


    fun log(message: String) {
        if (debug) {
            Log.i("Z4.b3", message)
        }
    }

    abstract fun setupScene()

    /**
     * The null check makes a second call do nothing, and clearing the field makes getView fall
     * back to a placeholder afterwards.
     */
    open fun releaseSceneView() {
        if (arSceneView != null) {
            arSceneView?.destroy()
            arSceneView = null
        }
    }

    override fun dispose() {
        // The listener is lateinit and only set when the OpenGL check passed, so without this
        // check dispose would throw on unsupported devices.
        if (this::activityLifecycleCallbacks.isInitialized) {
            activity.application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        }
        if (arSceneView != null) {
            log("onPause()")
            // The view is paused before releaseSceneView destroys it.
            arSceneView?.pause()
            releaseSceneView()
        }
    }

    /**
     * Returns an empty view whenever no scene view exists, either because the OpenGL check failed
     * or because dispose already released it.
     */
    override fun getView(): View  = arSceneView ?: View(activity)


}
