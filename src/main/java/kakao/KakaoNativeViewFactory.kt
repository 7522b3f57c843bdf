/*
 * Turns each platform-view creation into a new KakaoMapView, with its own view id plus the
 * lifecycle owner and messenger that every view of this factory shares.
 */
package kakao

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.kakaomap.KakaoMapView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Makes a KakaoMapView for each "planit/kakao-native" view that Dart creates. */
class KakaoNativeViewFactory(
    private val owner: LifecycleOwner,
    private val messenger: BinaryMessenger,
) : PlatformViewFactory() {
    /**
     * Creation arguments from Dart are ignored.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        KakaoMapView(context, viewId, owner, messenger)
}
