/*
 * Turns native map callbacks into named events on the owner view. Camera movement becomes
 * "moveStart" and then "idle", taps become "poiTap" or "click", terrain long presses become
 * "longPress", and label taps become "markerTap". Tap and long-press events carry a coordinate map
 * and are dropped when KakaoMapView.isValid rejects the position.
 */
package app.kakaomap

import com.kakao.vectormap.GestureType
import com.kakao.vectormap.KakaoMap
import com.kakao.vectormap.LatLng
import com.kakao.vectormap.Poi
import com.kakao.vectormap.camera.CameraPosition
import com.kakao.vectormap.label.Label
import com.kakao.vectormap.label.LabelLayer

/** Forwards native camera, click, long-press and label events to the owner view. */
internal class MapEventListener(private val owner: KakaoMapView) :
    KakaoMap.OnCameraMoveStartListener,
    KakaoMap.OnCameraMoveEndListener,
    KakaoMap.OnMapClickListener,
    KakaoMap.OnTerrainLongClickListener,
    KakaoMap.OnLabelClickListener {
    override fun onCameraMoveStart(map: KakaoMap, type: GestureType) {
        // A frame is requested as soon as movement begins, before the "moveStart" event goes out.
        owner.scheduleFrame()
        owner.sendCameraEvent("moveStart")
    }

    override fun onCameraMoveEnd(map: KakaoMap, position: CameraPosition, type: GestureType) {
        owner.sendCameraEvent("idle")
    }

    override fun onMapClicked(
        map: KakaoMap,
        position: LatLng,
        ignored: android.graphics.PointF,
        poi: Poi,
    ) {
        if (!KakaoMapView.isValid(position)) return
        if (poi.isPoi) {
            // The + operator builds a new map from the coordinate map, adding the POI's name under
            // "name".
            owner.sendEvent("poiTap", KakaoMapView.latLngMap(position) + mapOf("name" to poi.name))
        } else {
            owner.sendEvent("click", KakaoMapView.latLngMap(position))
        }
    }

    override fun onTerrainLongClicked(
        map: KakaoMap,
        position: LatLng,
        ignored: android.graphics.PointF,
    ) {
        if (KakaoMapView.isValid(position)) {
            owner.sendEvent("longPress", KakaoMapView.latLngMap(position))
        }
    }

    override fun onLabelClicked(map: KakaoMap, layer: LabelLayer, label: Label): Boolean {
        // The label's tag, as a string, identifies the tapped marker.
        owner.sendEvent("markerTap", mapOf("id" to label.tag.toString()))
        // Returning true reports the label click as handled.
        return true
    }
}
