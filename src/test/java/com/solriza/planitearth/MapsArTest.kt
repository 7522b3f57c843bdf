package com.solriza.planitearth

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import app.kakaomap.KakaoMapView
import app.kakaomap.MapLifeCycleCallbackImpl
import com.amap.api.maps.model.TileProvider
import com.amap.flutter.map.AMapPlatformView
import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedFace
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.ArSceneView
import app.ar.AugmentedFacePlugin
import com.kakao.vectormap.LatLng
import com.kakao.vectormap.MapAuthException
import com.kakao.vectormap.MapOverlay
import com.kakao.vectormap.MapType
import com.kakao.vectormap.MapView
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MapsArTest {
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun png(width: Int = 8, height: Int = 8): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out)
        return out.toByteArray()
    }

    private fun frames(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun tap(view: View, x: Float, y: Float, holdMs: Long = 0) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMs > 0) frames(holdMs)
        if (holdMs == 0L) view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        frames(1)
    }

    /** MainActivity, whose engine has the app's plug-ins and whose configureFlutterEngine registers the Kakao view type. */
    private fun kakaoHost(): Pair<ActivityController<MainActivity>, FlutterEngine> {
        AppShellTest.refuseProcessExit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller to controller.get().flutterEngine!!
    }

    private fun FlutterEngine.kakao(viewId: Int, name: String, vararg args: Any?) =
        dartExecutor.call("planit/kakao-native/$viewId", "call", mapOf("name" to name, "args" to args.toList()))

    private fun FlutterEngine.events(viewId: Int, name: String) =
        dartExecutor.sent("planit/kakao-native/$viewId").filter { it.method == name }.map { it.arguments as Map<*, *> }

    @Test
    fun kakaoViewTakesCallsAndSendsEvents() {
        val (controller, engine) = kakaoHost()
        val view = engine.platformViewsController.createView(controller.get(), "planit/kakao-native", 7, null) as KakaoMapView
        val mapView = view.view as MapView
        mapView.layout(0, 0, 400, 800)

        assertNull(engine.kakao(7, "initKoreaMap", null, "app-key", 37.5665, 126.978, 12.2).value)
        waitFor { engine.events(7, "ready").isNotEmpty() }
        val ready = engine.events(7, "ready").single()
        assertEquals(37.5665, ready["lat"] as Double, 1e-9)
        assertEquals(12.0, ready["zoom"] as Double, 1e-9)
        assertTrue(mapView.resumed)

        val center = (engine.kakao(7, "screenToLatLng", 200, 400).value as String).split(",").map { it.toDouble() }
        assertEquals(37.5665, center[0], 1e-4)
        assertEquals(126.978, center[1], 1e-4)
        assertEquals("200.0,400.0", engine.kakao(7, "latLngToScreen", 37.5665, 126.978).value)

        // A 40 x 40 marker anchored at its bottom centre, at the view's centre; a tap on it is a markerTap.
        val image = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP)
        engine.kakao(7, "addMarker", "m1", 37.5665, 126.978, null, image, 40, 40, 20, 40, 5)
        tap(mapView, 200f, 390f)
        assertEquals(listOf(mapOf("id" to "m1")), engine.events(7, "markerTap"))
        engine.kakao(7, "moveMarker", "m1", 37.0, 127.0)
        tap(mapView, 200f, 390f)
        assertEquals(37.5665, engine.events(7, "click").single()["lat"] as Double, 1e-2)
        engine.kakao(7, "removeMarker", "m1")
        assertTrue(view.labelLayer!!.allLabels.isEmpty())

        view.kakaoMap!!.pois[LatLng.from(37.5665, 126.978)] = "City Hall"
        tap(mapView, 200f, 400f)
        assertEquals("City Hall", engine.events(7, "poiTap").single()["name"])
        tap(mapView, 100f, 100f, holdMs = 1000)
        assertEquals(1, engine.events(7, "longPress").size)

        // Camera calls within one frame collapse into the last one.
        engine.dartExecutor.invokeMethod("planit/kakao-native/7", "call", mapOf("name" to "moveTo", "args" to listOf(35.0, 129.0, 10)), Reply())
        engine.kakao(7, "moveTo", 35.1796, 129.0756, 13.6)
        frames()
        assertEquals(35.1796, engine.events(7, "idle").single()["lat"] as Double, 1e-9)
        assertEquals(14.0, engine.events(7, "idle").single()["zoom"] as Double, 1e-9)
        engine.kakao(7, "setZoomAtCenter", 9, true)
        frames(400)
        assertEquals(9.0, engine.events(7, "idle").last()["zoom"] as Double, 1e-9)
        assertEquals(35.1796, engine.events(7, "idle").last()["lat"] as Double, 1e-9)
        assertTrue(engine.events(7, "moveStart").size >= 2)

        val vectors = """{"polylines":[{"points":[{"lat":35,"lng":129},{"lat":35.1,"lng":129.1}],"width":3,"color":"#FF0000"},
            {"points":[{"lat":35,"lng":129}],"width":3,"color":"#FF0000"}],
            "polygons":[{"points":[{"lat":35,"lng":129},{"lat":35.1,"lng":129},{"lat":35.1,"lng":129.1}],
            "holes":[[{"lat":35.01,"lng":129.01},{"lat":35.02,"lng":129.01},{"lat":35.02,"lng":129.02}]],
            "fillColor":"#80FF0000","fillOpacity":0.5,"strokeWidth":1,"strokeColor":"#0000FF","zIndex":999}]}"""
        engine.kakao(7, "setVectors", vectors)
        val layers = view.shapeLayers
        assertEquals(1, layers[0]!!.polylines.size)
        val polygon = layers[999]!!.polygons.single()
        assertEquals(0x80FF0000.toInt(), polygon.styles.fillColor)
        assertEquals(1, polygon.points.holes.size)
        assertEquals(com.kakao.vectormap.shape.ShapeLayerPass.Overlay, layers[999]!!.options.pass)

        engine.kakao(7, "setStyle", "hybrid", true)
        assertEquals(MapType.SKYVIEW, view.kakaoMap!!.mapType)
        assertTrue(MapOverlay.SKYVIEW_HYBRID in view.kakaoMap!!.overlays)
        engine.kakao(7, "setStyle", "normal", true)
        assertTrue(view.kakaoMap!!.overlays.isEmpty())
        engine.kakao(7, "setBottomInset", 20)
        assertEquals(28f, view.kakaoMap!!.logo.y, 1e-6f)

        controller.pause()
        assertFalse(mapView.resumed)
        controller.destroy()
        assertTrue(view.disposed)
        assertTrue(engine.kakao(7, "moveTo", 1.0, 2.0, 3).notImplemented)
    }

    @Test
    fun kakaoViewRules() {
        val (controller, engine) = kakaoHost()
        val factory = engine.platformViewsController
        val a = factory.createView(controller.get(), "planit/kakao-native", 1, null) as KakaoMapView
        engine.kakao(1, "initKoreaMap", null, " ", 37.0, 127.0, 10)
        frames()
        assertEquals(1, engine.events(1, "keyRejected").size)
        assertFalse(a.mapStarted)

        factory.createView(controller.get(), "planit/kakao-native", 2, null)
        engine.kakao(2, "initKoreaMap", null, "k", 91.0, 127.0, 10)
        frames()
        assertEquals(1, engine.events(2, "error").size)

        // The zoom is clamped to 6..21; calls before the map is ready are answered harmlessly.
        factory.createView(controller.get(), "planit/kakao-native", 3, null)
        assertNull(engine.kakao(3, "screenToLatLng", 1, 1).value)
        engine.kakao(3, "initKoreaMap", null, "k", 37.0, 127.0, 3.4)
        waitFor { engine.events(3, "ready").isNotEmpty() }
        assertEquals(6.0, engine.events(3, "ready").single()["zoom"] as Double, 1e-9)

        val bad = engine.kakao(3, "moveMarker")
        assertEquals("kakao_native", bad.code)
        assertEquals("IndexOutOfBoundsException", bad.message)
        assertTrue(engine.kakao(3, "noSuchCall").notImplemented)

        val c = factory.createView(controller.get(), "planit/kakao-native", 4, null) as KakaoMapView
        val errors = MapLifeCycleCallbackImpl(c)
        for ((error, event) in listOf(
            MapAuthException(401, "") to "keyRejected", MapAuthException(1003, "") to "keyRejected",
            MapAuthException(429, "") to "quota", MapAuthException(500, "") to "error", IllegalStateException() to "error",
        )) errors.onMapError(error)
        frames()
        assertEquals(listOf(401, 1003), engine.events(4, "keyRejected").map { it["code"] })
        assertEquals(listOf(429), engine.events(4, "quota").map { it["code"] })
        assertEquals(listOf(500, -1), engine.events(4, "error").map { it["code"] })
        assertEquals(0xFF00FF00.toInt(), KakaoMapView.parseColor(org.json.JSONObject("""{"c":"#1200FF00"}"""), "c", "o"))
    }

    private fun arActivity(glEs: Int): ActivityController<FlutterActivity> {
        val controller = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        val manager = controller.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = glEs })
        return controller
    }

    @Test
    fun arViewReportsPlanesAndFollowsFaces() {
        val controller = arActivity(0x30002)
        val activity = controller.get()
        val engine = activity.flutterEngine
        assertEquals(true, engine.dartExecutor.call("arcore_flutter_plus", "checkArCoreApkAvailability").value)
        assertEquals(true, engine.dartExecutor.call("arcore_flutter_plus", "checkIfARCoreServicesInstalled").value)
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED
        assertEquals(false, engine.dartExecutor.call("arcore_flutter_plus", "checkIfARCoreServicesInstalled").value)
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_INSTALLED

        val view = engine.platformViewsController.createView(activity, "arcore_flutter_plus", 3, mapOf("debug" to true)) as AugmentedFacePlugin
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(engine.dartExecutor.call("arcore_flutter_plus_3", "init").value)
        val sceneView = view.view as ArSceneView
        val session = sceneView.session!!

        session.track(Plane(Plane.Type.VERTICAL, Pose(floatArrayOf(1f, 2f, 3f), floatArrayOf(0f, 0f, 0f, 1f)), 2f, 3f))
        val paused = Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(FloatArray(3), FloatArray(4)), 1f, 1f)
        paused.trackingState = TrackingState.PAUSED
        session.track(paused)
        frames(100)
        val planes = engine.dartExecutor.sent("arcore_flutter_plus_3").filter { it.method == "onPlaneDetected" }
        assertEquals(1, planes.size)
        val plane = planes.single().arguments as Map<*, *>
        assertEquals(2, plane["type"])
        assertEquals(listOf(1.0, 2.0, 3.0), ((plane["centerPose"] as Map<*, *>)["translation"] as DoubleArray).toList())
        assertEquals(2f, plane["extentX"])

        // Faces get nodes only once the mesh texture is loaded, and lose them when tracking stops.
        val face = AugmentedFace()
        session.track(face)
        frames()
        assertTrue(view.faceNodes.isEmpty())
        assertNull(engine.dartExecutor.call("arcore_flutter_plus_3", "loadMesh", mapOf("textureBytes" to png())).value)
        frames()
        val node = view.faceNodes[face]!!
        assertSame(view.faceMeshTexture, node.faceMeshTexture)
        assertSame(sceneView.scene, node.parent)
        face.trackingState = TrackingState.STOPPED
        frames()
        assertTrue(view.faceNodes.isEmpty())
        assertNull(node.parent)

        controller.pause()
        session.track(Plane(Plane.Type.VERTICAL, Pose(FloatArray(3), FloatArray(4)), 1f, 1f))
        frames(100)
        assertEquals(1, engine.dartExecutor.sent("arcore_flutter_plus_3").count { it.method == "onPlaneDetected" })
        controller.destroy()
        assertNull(view.arSceneView)
    }

    @Test
    fun arViewNeedsOpenGlEs3() {
        val controller = arActivity(0x20000)
        val activity = controller.get()
        val view = activity.flutterEngine.platformViewsController.createView(activity, "arcore_flutter_plus", 1, null)
        assertTrue(activity.isFinishing)
        assertFalse(view.view is ArSceneView)
        // An activity recreated on the same engine is the one later views use.
        val recreated = arActivity(0x20000).get()
        activity.flutterEngine.plugins.detachFromActivity()
        activity.flutterEngine.plugins.attachToActivity(recreated)
        activity.flutterEngine.platformViewsController.createView(recreated, "arcore_flutter_plus", 2, null)
        assertTrue(recreated.isFinishing)
    }

    private fun tileServer(): Pair<String, MutableList<String>> {
        val requests = Collections.synchronizedList(ArrayList<String>())
        val tile = png(256, 256)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                requests.add(path)
                // Only zoom 2 and below exist on this server.
                val zoom = path.split("/").getOrNull(path.split("/").size - 3)?.toIntOrNull() ?: 0
                if (zoom <= 2) {
                    exchange.sendResponseHeaders(200, tile.size.toLong())
                    exchange.responseBody.use { it.write(tile) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}" to requests
    }

    /** An AMap view that Dart makes through the registered AMap plug-in: the engine and the view. */
    private fun amapView(viewId: Int): Pair<FlutterEngine, AMapPlatformView> {
        val (controller, engine) = kakaoHost()
        return engine to engine.platformViewsController.createView(controller.get(), "com.amap.flutter.map", viewId, null) as AMapPlatformView
    }

    @Test
    fun amapOverlaysThroughTheRegisteredView() {
        val (engine, host) = amapView(1)
        val (base, requests) = tileServer()
        val update = engine.dartExecutor.call("amap_flutter_map_1", "tileOverlays#update", mapOf(
            "tileOverlaysToAdd" to listOf(
                mapOf("id" to "url", "urlTemplate" to "$base/{z}/{x}/{y}.png", "maxZoom" to 4, "overZoomMissing" to true, "zIndex" to 2.0),
                mapOf("id" to "dart", "dartFetch" to true, "opacity" to 0.456),
                mapOf("id" to "hidden", "urlTemplate" to "$base/{z}/{x}/{y}.png", "visible" to false),
            ),
        ))
        assertNull(update.value)
        assertEquals(2, host.amap.tileOverlays.size)
        val (url, dart) = host.amap.tileOverlays.map { it.options }
        assertEquals(2f, url.zIndex)
        assertTrue(dart.diskCacheDir.endsWith("amap_tiles/dart_a46"))

        val direct = url.tileProvider.getTile(1, 2, 2)
        assertEquals(png(256, 256).toList(), direct.data.toList())
        // Zoom 4 is missing on the server: a crop of the zoom-2 ancestor stands in.
        val cropped = url.tileProvider.getTile(5, 9, 4)
        assertNotSame(TileProvider.NO_TILE, cropped)
        assertEquals(listOf("/2/1/2.png", "/4/5/9.png", "/3/2/4.png", "/2/1/2.png"), requests.toList())

        // The Dart-fetched tile is asked for on the channel, off the main thread, and made translucent.
        val pool = Executors.newSingleThreadExecutor()
        val pending = pool.submit(Callable { dart.tileProvider.getTile(3, 4, 5) })
        waitFor { engine.dartExecutor.sent("amap_flutter_map_1").isNotEmpty() }
        val ask = engine.dartExecutor.sent("amap_flutter_map_1").single()
        assertEquals("tileOverlay#getTile", ask.method)
        assertEquals(mapOf("overlayId" to "dart", "x" to 3, "y" to 4, "z" to 5), ask.arguments)
        ask.reply.success(png())
        val fetched = pending.get()
        pool.shutdown()
        assertEquals(256, fetched.width)
        assertNotEquals(png().toList(), fetched.data.toList())

        engine.dartExecutor.call("amap_flutter_map_1", "tileOverlays#update", mapOf("tileOverlayIdsToRemove" to listOf("url")))
        assertEquals(listOf(dart), host.amap.tileOverlays.map { it.options })

        val bounds = mapOf("id" to "g", "image" to png(), "south" to 30.0, "west" to 120.0, "north" to 31.0, "east" to 121.0)
        assertNull(engine.dartExecutor.call("amap_flutter_map_1", "groundOverlay#set", bounds + ("zIndex" to 3.0)).value)
        val ground = host.amap.groundOverlays.single()
        assertEquals(3f, ground.zIndex)
        engine.dartExecutor.call("amap_flutter_map_1", "groundOverlay#set", bounds + ("north" to 32.0))
        assertSame(ground, host.amap.groundOverlays.single())
        assertEquals(32.0, ground.bounds.northeast.latitude, 0.0)
        assertEquals(0f, ground.zIndex)
        engine.dartExecutor.call("amap_flutter_map_1", "groundOverlay#remove", mapOf("id" to "g"))
        assertTrue(host.amap.groundOverlays.isEmpty())
    }

    @Test
    fun urlTileRules() {
        val (engine, host) = amapView(2)
        val (base, requests) = tileServer()
        engine.dartExecutor.call("amap_flutter_map_2", "tileOverlays#update", mapOf("tileOverlaysToAdd" to listOf(
            mapOf("id" to "q", "urlTemplate" to "$base/{s}/{q}/{z}/{x}/{y}.png", "subdomains" to listOf("a", "b", "c"), "minZoom" to 2, "maxZoom" to 3),
        )))
        val provider = host.amap.tileOverlays.single().options.tileProvider
        // Subdomain by (x + y + z) mod 3, quadkey one digit a level; missing tiles are holes without overZoomMissing.
        assertSame(TileProvider.NO_TILE, provider.getTile(3, 5, 3))
        assertEquals(listOf("/c/213/3/3/5.png"), requests.toList())
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 1))
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 4))
        assertEquals(1, requests.size)
        engine.dartExecutor.call("amap_flutter_map_2", "tileOverlays#update", mapOf("tileOverlaysToChange" to listOf(
            mapOf("id" to "q", "urlTemplate" to "$base/{z}/{x}/{y}.png", "opacity" to 1.4),
        )))
        val changed = host.amap.tileOverlays.single().options
        assertNull(changed.diskCacheDir)
        assertNotNull(changed.tileProvider.getTile(0, 0, 0).data)
    }

    @Test
    fun locationStreamPrefersGpsAndRequestAnswersOnce() {
        val dart = kakaoHost().second.dartExecutor
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val shadow = shadowOf(manager)
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        fun fix(provider: String, lat: Double, ageMs: Long = 0) = Location(provider).apply {
            latitude = lat
            longitude = 10.0
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
        }
        fun events() = dart.sent("planit/location/updates").map { (it.arguments as Map<*, *>)["latitude"] }

        assertTrue(dart.listen("planit/location/updates", null))
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1.0))
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 2.0))
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 3.0))
        frames(1)
        frames(10_001)
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 4.0))
        frames(1)
        assertEquals(listOf(1.0, 2.0, 4.0), events())
        dart.cancel("planit/location/updates", null)
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5.0))
        frames(1)
        assertEquals(3, events().size)

        // A stale last fix does not answer; the first fresh fix does, once.
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 6.0, ageMs = 60_000))
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 6.0, ageMs = 31_000))
        val reply = Reply()
        dart.invokeMethod("planit/location", "getCurrentLocation", null, reply)
        frames(1)
        assertFalse(reply.done)
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 7.0, ageMs = 40_000))
        frames(1)
        assertFalse(reply.done)
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 8.0))
        frames(1)
        assertEquals(8.0, (reply.value as Map<*, *>)["latitude"])
        reply.value = null
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 9.0))
        frames(1)
        assertNull(reply.value)
        // With no fresh fix for 30 seconds the request is answered LOCATION_TIMEOUT.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadow.setLastKnownLocation(provider, fix(provider, 9.0, ageMs = 60_000))
        }
        val unanswered = Reply()
        dart.invokeMethod("planit/location", "getCurrentLocation", null, unanswered)
        frames(30_000)
        assertEquals("LOCATION_TIMEOUT", unanswered.code)

        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10.0, ageMs = 1_000))
        assertEquals(10.0, (dart.call("planit/location", "getCurrentLocation").value as Map<*, *>)["latitude"])

        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("LOCATION_DISABLED", dart.call("planit/location", "getCurrentLocation").code)
    }
}
