package app.kakaomap

import com.kakao.vectormap.KakaoMap
import com.kakao.vectormap.KakaoMapReadyCallback
import com.kakao.vectormap.LatLng

/** Supplies the initial position and zoom level, then sets up the ready map. */
internal class MapReadyCallback(
    private val position: LatLng,
    private val zoomLevel: Int,
    private val owner: KakaoMapView,
) : KakaoMapReadyCallback() {
    /**
     * The SDK reads the position and zoom for the initial camera.
     */
    override fun getPosition(): LatLng = position

    override fun getZoomLevel(): Int = zoomLevel

    override fun onMapReady(map: KakaoMap) {
        // A view disposed before the map loaded keeps no map reference.
        if (owner.disposed) return
        owner.kakaoMap = map
        map.getScaleBar()?.hide()
        // Further setup waits for the current camera position.
        map.getCameraPosition(CameraPositionListener(owner, map))
    }
}
