/*
 * Reports native map failures to the owner view as events named by error code, while map
 * destruction needs no handling.
 */
package app.kakaomap

import android.util.Log
import com.kakao.vectormap.MapAuthException
import com.kakao.vectormap.MapLifeCycleCallback

/** Reports native map errors to the owner view, classified by their error code. */
internal class MapLifeCycleCallbackImpl(
    private val reporter: KakaoMapView,
) : MapLifeCycleCallback() {
    override fun onMapDestroy() = Unit

    override fun onMapError(e: Exception) {
        // Only a MapAuthException carries a code; any other exception gets -1 and falls through to
        // "error". For example, 429 sends "quota" with {"code": 429}.
        val code = (e as? MapAuthException)?.errorCode ?: -1
        Log.w("PlanItKakao", "Native map error code=$code")
        val channel = when (code) {
            401, 403 -> "keyRejected"
            429 -> "quota"
            1003 -> "keyRejected"
            else -> "error"
        }
        reporter.sendEvent(channel, mapOf("code" to code))
    }
}
