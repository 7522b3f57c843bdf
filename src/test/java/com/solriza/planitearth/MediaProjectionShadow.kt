// Stand-in for the system's media projection, which Robolectric lacks: a granted capture prompt gives a working MediaProjection.
package com.solriza.planitearth

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The projection a granted prompt hands over, as the system grants it only for RESULT_OK with the prompt's data.
 * It is Android's own MediaProjection, so its virtual display is made through DisplayManager with the given
 * surface; behind it the system's side keeps the callback the projection starts with and calls its onStop on stop.
 */
@Implements(MediaProjectionManager::class)
class FakeMediaProjectionManagerShadow {
    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null
        var started: IMediaProjectionCallback? = null
        // Only start and stop are called on the system's side here.
        val system = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            when (method.name) {
                "start" -> started = args[0] as IMediaProjectionCallback
                "stop" -> started?.onStop()
            }
            null
        } as IMediaProjection
        return MediaProjection(RuntimeEnvironment.getApplication(), system)
    }
}
