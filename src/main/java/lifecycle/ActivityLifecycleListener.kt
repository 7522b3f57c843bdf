package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import arcore.plugin.ArCoreView

/**
 * Follows the AR view's activity: resumes the scene view when it resumes, pauses it when it pauses
 * and disposes the view when it is destroyed. kind is the view kind that registered it.
 */
class ActivityLifecycleListener(val view: ArCoreView, val kind: Int) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        if (activity === view.activity) view.arSceneView?.resume()
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === view.activity) view.arSceneView?.pause()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !== view.activity) return
        activity.application.unregisterActivityLifecycleCallbacks(this)
        view.dispose()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
