/*
 * Bridges a Flutter platform view to a native vector map, so that Dart code drives the map through
 * a per-view method channel and receives camera and error events back on it. Incoming calls are
 * dispatched by name in onMethodCall to marker, vector-shape, camera and style helpers, and any
 * exception is returned to Dart as a channel error. Camera moves are not applied right away: they
 * are stored in pendingCamera and applied on the next Choreographer frame. The map must be started
 * through initMap before lifecycle events, markers or shapes have any effect, and dispose tears
 * everything down once.
 */
package app.kakaomap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Choreographer
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.kakao.vectormap.KakaoMap
import com.kakao.vectormap.KakaoMapSdk
import com.kakao.vectormap.LatLng
import com.kakao.vectormap.MapOverlay
import com.kakao.vectormap.MapType
import com.kakao.vectormap.MapView
import com.kakao.vectormap.camera.CameraAnimation
import com.kakao.vectormap.camera.CameraUpdateFactory
import com.kakao.vectormap.label.Label
import com.kakao.vectormap.label.LabelLayer
import com.kakao.vectormap.label.LabelOptions
import com.kakao.vectormap.label.LabelStyle
import com.kakao.vectormap.shape.LatLngVertex
import com.kakao.vectormap.shape.MapPoints
import com.kakao.vectormap.shape.PolygonOptions
import com.kakao.vectormap.shape.PolygonStyles
import com.kakao.vectormap.shape.PolylineOptions
import com.kakao.vectormap.shape.PolylineStyles
import com.kakao.vectormap.shape.ShapeLayer
import com.kakao.vectormap.shape.ShapeLayerOptions
import com.kakao.vectormap.shape.ShapeLayerPass

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

class KakaoMapView(
    context: Context,
    viewId: Int,
    owner: LifecycleOwner,
    messenger: BinaryMessenger,
) : PlatformView,
    MethodChannel.MethodCallHandler,
    LifecycleEventObserver {

    val lifecycleOwner: LifecycleOwner = owner
    val mapView = MapView(context)
    val channel =
        MethodChannel(messenger, "planit/kakao-native/$viewId")
    val handler = Handler(Looper.getMainLooper())
    val density = context.resources.displayMetrics.density
    /**
     * Null until the map reports ready and again after dispose, so every map operation is guarded
     * against it being null.
     */
    var kakaoMap: KakaoMap? = null
    var disposed = false
    var mapStarted = false
    var frameScheduled = false

    // Camera height observed at referenceZoom; used to derive fractional zoom levels.
    var referenceHeight = 0.0
    var referenceZoom = 15.0
    var pendingItems: List<*>? = null
    var frameCount = 0

    // Pending camera command: [lat, lng, zoom, animate].
    var pendingCamera: List<*>? = null
    /**
     * Live markers keyed by their Dart-side id, which lets addMarker replace, moveMarker move and
     * removeMarker delete a marker by id alone.
     */
    val labels = LinkedHashMap<String, Label>()
    /**
     * One shape layer per clamped zIndex, created lazily by setVectors and reused across calls.
     */
    val shapeLayers = LinkedHashMap<Int, ShapeLayer>()
    var labelLayer: LabelLayer? = null

    /**
     * Several camera calls within one frame collapse into one move, because only the last
     * pendingCamera survives. Zoom is rounded to an integer level, so 14.6 becomes 15. A null lat
     * or lng keeps the current center and only changes zoom.
     */
    val frameCallback = Choreographer.FrameCallback {
        frameScheduled = false
        val map = kakaoMap
        val command = pendingCamera
        if (disposed || map == null || command == null) return@FrameCallback
        pendingCamera = null
        val zoom = asDouble(command[2]).roundToInt()
        val update = if (command[0] != null && command[1] != null) {
            CameraUpdateFactory.newCenterPosition(LatLng.from(asDouble(command[0]), asDouble(command[1])), zoom)
        } else {
            CameraUpdateFactory.zoomTo(zoom)
        }
        if (command[3] == true) map.moveCamera(update, CameraAnimation.from(300)) else map.moveCamera(update)
    }

    init {
        channel.setMethodCallHandler(this)
        owner.lifecycle.addObserver(this)
    }

    /**
     * Expects args as id, lat, lng, then base64 image at index 4, logical width and height at 5
     * and 6, anchor x and y in logical pixels at 7 and 8, and rank at 9.
     */
    fun addMarker(args: List<*>) {
        val layer = labelLayer ?: return
        val id = args[0].toString()
        // The old label with this id is removed before decoding, so if the image fails to decode,
        // no label is left for that id.
        labels.remove(id)?.let { layer.remove(it) }
        val data = args[4] as String
        // Accepts either raw base64 or a data URI.
        val bytes = Base64.decode(data.substringAfter(',', data), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        val width = asDouble(args[5])
        val height = asDouble(args[6])
        val scale = density.toDouble()
        // Converts logical size to physical pixels, and dp scaling is then turned off so the SDK
        // does not scale again; for example, 40 at density 2.75 gives 110. The minimum of 1 stops
        // createScaledBitmap from getting a zero size.
        val scaledWidth = (width * scale).roundToInt().coerceAtLeast(1)
        val scaledHeight = (scale * height).roundToInt().coerceAtLeast(1)
        val style = LabelStyle.from(Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true))
            .setApplyDpScale(false)
            .setAnchorPoint((asDouble(args[7]) / width).toFloat(), (asDouble(args[8]) / height).toFloat())
        labels[id] = layer.addLabel(
            LabelOptions.from(id, LatLng.from(asDouble(args[1]), asDouble(args[2])))
                .setStyles(style)
                .setClickable(true)
                .setTag(id)
                .setRank(asDouble(args[9]).toLong())
        )
    }

    fun sendEvent(name: String, args: Map<String, Any?>) {
        // The channel call is posted to the main looper. dispose clears these posts and sets
        // disposed, so no event goes out after teardown.
        if (!disposed) handler.post { channel.invokeMethod(name, args) }
    }

    fun sendCameraEvent(name: String) {
        val map = kakaoMap ?: return
        val position = map.cameraPosition ?: return
        if (!isValid(position.position) || !position.height.isFinite()) return
        // Each doubling of camera height lowers the zoom by one from the reference. With
        // referenceZoom 15 and a referenceHeight of 1000, a height of 2000 gives 14 and a height
        // of 500 gives 16. Before a reference height exists, the SDK's integer zoom level is used.
        val zoom = if (referenceHeight > 0.0 && position.height > 0.0) {
            referenceZoom - ln(position.height / referenceHeight) / ln(2.0)
        } else {
            position.zoomLevel.toDouble()
        }
        sendEvent(name, latLngMap(position.position) + mapOf("zoom" to zoom))
    }

    override fun dispose() {
        // Can be called more than once: on an explicit dispose and again on ON_DESTROY. Pending
        // frames and posts are cancelled before the channel is detached.
        if (disposed) return
        disposed = true
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        handler.removeCallbacksAndMessages(null)
        lifecycleOwner.lifecycle.removeObserver(this)
        channel.setMethodCallHandler(null)
        if (mapStarted) mapView.finish()
        kakaoMap = null
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Events before initMap are ignored, including those replayed when the observer was
        // registered in init.
        if (!mapStarted || disposed) return
        when (event) {
            Lifecycle.Event.ON_RESUME -> mapView.resume()
            Lifecycle.Event.ON_PAUSE -> mapView.pause()
            Lifecycle.Event.ON_DESTROY -> dispose()
            else -> {}
        }
    }

    override fun getView(): View = mapView

    fun scheduleFrame() {
        // The flag keeps at most one frame callback queued. frameCallback clears it when it runs,
        // so later calls queue a new one.
        if (!frameScheduled && !disposed) {
            frameScheduled = true
            frameCount = 0
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    fun initMap(args: List<*>) {
        // Runs only once per view; later calls do nothing even if the arguments differ.
        if (mapStarted) return
        val key = args[1] as String
        val effectiveKey = if (key == "__bundled_native__") "YOUR_KAKAO_NATIVE_APP_KEY" else key
        if (effectiveKey.isBlank()) { sendEvent("keyRejected", emptyMap()); return }
        val center = LatLng.from(asDouble(args[2]), asDouble(args[3]))
        if (!isValid(center)) { sendEvent("error", emptyMap()); return }
        // Clamped to the range 6–21, so a requested 3.4 rounds to 3 and becomes 6.
        val zoom = asDouble(args[4]).roundToInt().coerceIn(6, 21)
        KakaoMapSdk.init(mapView.context.applicationContext, effectiveKey)
        mapStarted = true
        mapView.start(MapLifeCycleCallbackImpl(this), MapReadyCallback(center, zoom, this))
        // The observer ignored any earlier ON_RESUME because the map had not started, so an
        // already-resumed host resumes the map here.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.resume()
    }

    fun setVectors(vectors: JSONObject) {
        val map = kakaoMap ?: return
        val shapeManager = map.shapeManager ?: return
        // Replaces the whole vector set: shapes on every existing layer are cleared, but the
        // layers stay in shapeLayers for reuse.
        for (layer in shapeLayers.values) layer.removeAll()
        for (kind in listOf("polylines", "polygons")) {
            val items = vectors.getJSONArray(kind)
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val pointsJson = item.getJSONArray("points")
                // Polylines with fewer than 2 points and polygons with fewer than 3 are skipped
                // without error.
                if (pointsJson.length() < (if (kind == "polylines") 2 else 3)) continue
                // A negative zIndex is clamped to 0. Layers with zIndex 998 and above are drawn in
                // the Overlay pass, the rest in the Default pass.
                val zIndex = item.optInt("zIndex", 0).coerceAtLeast(0)
                val layer = shapeLayers.getOrPut(zIndex) {
                    shapeManager.addLayer(
                        ShapeLayerOptions.from(
                            "planit-shape-$zIndex",
                            zIndex,
                            if (zIndex >= 998) ShapeLayerPass.Overlay else ShapeLayerPass.Default
                        )
                    )
                }
                val points = toMapPoints(pointsJson)
                if (kind == "polylines") {
                    layer.addPolyline(
                        PolylineOptions.from(
                            points,
                            PolylineStyles.from(
                                (density * item.getDouble("width")).toFloat(),
                                parseColor(item, "color", "opacity")
                            )
                        )
                    )
                } else {
                    val holes = item.optJSONArray("holes")
                    if (holes != null && holes.length() > 0) {
                        val holeVertices = (0 until holes.length()).map { toMapPoints(holes.getJSONArray(it)).points }
                        points.setHolePoints(*holeVertices.toTypedArray<LatLngVertex>())
                    }
                    layer.addPolygon(
                        PolygonOptions.from(
                            points,
                            PolygonStyles.from(
                                parseColor(item, "fillColor", "fillOpacity"),
                                (density * item.getDouble("strokeWidth")).toFloat(),
                                parseColor(item, "strokeColor", "strokeOpacity")
                            )
                        )
                    )
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing args entry becomes an empty list, so any handler that indexes into it
            // throws and is answered with an error, not a crash.
            val args = call.argument<List<*>>("args") ?: emptyList<Any?>()
            when (val name = call.argument<String>("name")) {
                "screenToLatLng" -> {
                    // Screen coordinates arrive in logical pixels and are scaled to physical ones;
                    // x of 100 at density 3 becomes 300. The result is a "lat,lng" string, or null
                    // when no map is ready or the position is out of range.
                    val position = kakaoMap?.fromScreenPoint(
                        (asDouble(args[0]) * density).roundToInt(),
                        (asDouble(args[1]) * density).roundToInt()
                    )
                    result.success(position?.takeIf { isValid(it) }?.let { "${it.latitude},${it.longitude}" })
                }
                "latLngToScreen" -> {
                    val point = kakaoMap?.toScreenPoint(LatLng.from(asDouble(args[0]), asDouble(args[1])))
                    // Converts physical pixels back to logical ones, giving an "x,y" string, or
                    // null before the map is ready.
                    result.success(point?.let { "${it.x / density},${it.y / density}" })
                }
                "moveMarker" -> {
                    // An unknown id is ignored, and the call still succeeds.
                    labels[args[0].toString()]?.moveTo(LatLng.from(asDouble(args[1]), asDouble(args[2])))
                    result.success(null)
                }
                "initKoreaMap" -> { initMap(args); result.success(null) }
                "setZoomAtCenter" -> {
                    // Only the zoom and the animate flag are set; the null center makes
                    // frameCallback use zoomTo.
                    pendingCamera = listOf(null, null, args[0], args[1])
                    scheduleFrame()
                    result.success(null)
                }
                "moveTo", "animateTo" -> {
                    pendingCamera = listOf(args[0], args[1], args[2], name == "animateTo")
                    scheduleFrame()
                    result.success(null)
                }
                "removeMarker" -> {
                    labels.remove(args[0].toString())?.let { labelLayer?.remove(it) }
                    result.success(null)
                }
                "setVectors" -> {
                    setVectors(JSONObject(args[0] as String))
                    result.success(null)
                }
                "addMarker" -> { addMarker(args); result.success(null) }
                "setBottomInset" -> {
                    kakaoMap?.logo?.setPosition(9, 8f * density, (asDouble(args[0]).toFloat() + 8f) * density)
                    result.success(null)
                }
                "setStyle" -> {
                    // Both "satellite" and "hybrid" switch to the SKYVIEW type, but the hybrid
                    // overlay is shown only when args[1] is true. Otherwise it is hidden, so
                    // switching back to the normal style also removes it.
                    val satellite = args[0] == "satellite" || args[0] == "hybrid"
                    kakaoMap?.changeMapType(if (satellite) MapType.SKYVIEW else MapType.NORMAL)
                    if (satellite && args[1] == true) {
                        kakaoMap?.showOverlay(MapOverlay.SKYVIEW_HYBRID)
                    } else {
                        kakaoMap?.hideOverlay(MapOverlay.SKYVIEW_HYBRID)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Only the exception's class name is sent, not its message.
            result.error("kakao_native", e.javaClass.simpleName, null)
        }
    }

    companion object {
        @JvmStatic
        fun parseColor(json: JSONObject, colorKey: String, opacityKey: String): Int {
            // Any alpha in the color string is masked off, and opacity alone sets alpha. "#FF0000"
            // at opacity 0.5 gives 127.5, which rounds to 128, so the result is 0x80FF0000. A
            // missing opacity means 255.
            val rgb = Color.parseColor(json.getString(colorKey)) and 0xffffff
            return ((json.optDouble(opacityKey, 1.0) * 255).roundToInt().coerceIn(0, 255) shl 24) or rgb
        }

        @JvmStatic
        fun asDouble(value: Any?): Double = (value as Number).toDouble()

        @JvmStatic
        fun latLngMap(position: LatLng): Map<String, Any> =
            mapOf("lat" to position.latitude, "lng" to position.longitude)

        @JvmStatic
        fun toMapPoints(array: JSONArray): MapPoints {
            val list = (0 until array.length()).map {
                val point = array.getJSONObject(it)
                LatLng.from(point.getDouble("lat"), point.getDouble("lng"))
            }
            return MapPoints.fromLatLng(list)
        }

        @JvmStatic
        fun isValid(position: LatLng): Boolean =
            position.latitude.isFinite() && position.longitude.isFinite() &&
                abs(position.latitude) <= 90.0 && abs(position.longitude) <= 180.0
    }
}
