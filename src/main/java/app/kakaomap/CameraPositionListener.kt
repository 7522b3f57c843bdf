/*
 * Completes map setup once the SDK reports the first camera position. It stores that position's
 * height and zoom on the owner view as reference values and adds the label layer. It disables
 * rotate, rotate-zoom and tilt gestures and routes camera, click, long-press and label events to
 * one shared MapEventListener. Only after all that does it send "ready".
 */
package app.kakaomap

import android.util.Log
import com.kakao.vectormap.GestureType
import com.kakao.vectormap.KakaoMap
import com.kakao.vectormap.camera.CameraPosition
import com.kakao.vectormap.label.CompetitionType
import com.kakao.vectormap.label.LabelLayerOptions

/** After native initialization completes, configures and attaches the map listeners. */
internal class CameraPositionListener(
    private val owner: KakaoMapView,
    private val map: KakaoMap,
) : KakaoMap.OnCameraPositionListener {
    override fun onCameraPosition(position: CameraPosition) {
        // A disposed owner skips all setup, so no listeners are attached and "ready" is never
        // sent.
        if (owner.disposed) return
        owner.referenceHeight = position.getHeight()
        owner.referenceZoom = position.zoomLevel.toDouble()
        // labelManager may be null, which leaves labelLayer null.
        owner.labelLayer = map.labelManager?.addLayer(
            LabelLayerOptions.from("planit-labels")
                .setCompetitionType(CompetitionType.None)
                .setZOrder(100),
        )
        map.setGestureEnable(GestureType.Rotate, false)
        map.setGestureEnable(GestureType.RotateZoom, false)
        map.setGestureEnable(GestureType.Tilt, false)
        val events = MapEventListener(owner)
        map.setOnCameraMoveStartListener(events)
        map.setOnCameraMoveEndListener(events)
        map.setPoiClickable(true)
        map.setOnMapClickListener(events)
        map.setOnTerrainLongClickListener(events)
        map.setOnLabelClickListener(events)
        owner.sendCameraEvent("ready")
        Log.i("PlanItKakao", "Native SDK ready; height=${owner.referenceHeight} zoom=${owner.referenceZoom}")
    }
}
