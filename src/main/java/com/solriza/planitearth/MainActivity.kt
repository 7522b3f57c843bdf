/*
 * Hosts the Flutter UI and connects native Android features to Dart. configureFlutterEngine
 * creates the bridge objects and registers the method channels, and cleanUpFlutterEngine and
 * onDestroy tear them down again, so bridge fields are non-null only between those calls. Intents
 * that arrive at launch or through onNewIntent are parsed into maps, then either pushed over the
 * external-file channel or kept in pendingIncoming. onActivityResult and
 * onRequestPermissionsResult complete MethodChannel.Result objects that the bridges stored; each
 * one clears its field before replying. onCreate runs an integrity check first and may finish the
 * activity before any of this is set up.
 */
package com.solriza.planitearth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import com.amap.api.maps.AMapOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.account.AccountAuthManager
import huawei.HuaweiAuthBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer
import kakao.KakaoNativeViewFactory
import kotlin.jvm.internal.Ref
import kotlin.math.atan
import app.push.PushMethodHandler
import app.push.RemoteNotifications

/**
 * Key and lifecycle callbacks read bridge fields through local copies or safe calls, because each
 * bridge may be null before configureFlutterEngine runs or after teardown.
 */
class MainActivity : FlutterActivity() {
    /**
     * Asks the content resolver for only the display-name column of the first row. It returns null
     * when the query gives no cursor, the cursor is empty, the column is absent (index -1), or
     * anything throws, since runCatching turns failures into null. use closes the cursor on every
     * path.
     */
    fun queryDisplayName(uri: Uri): String? =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    if (!c.moveToFirst()) return@use null
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) c.getString(idx) else null
                }
        }.getOrNull()

    /**
     * Turns an incoming intent into a map for Dart, or null when it is nothing the app opens.
     * There are two shapes: kind shared_text with the trimmed text, and kind ser with uri, name
     * and mimeType. Every other action, including ACTION_SEND carrying a stream, yields null.
     */
    fun parseIncomingIntent(intent: Intent?): Map<String, Any?>? {
        if (intent == null) return null
        // Shared streams are not handled here; only shared plain text is taken.
        if (intent.action == Intent.ACTION_SEND) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) return null
            // Whitespace-only text trims to empty and is rejected by the next check, so a share of
            // '   ' produces null.
            val shared = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim()
            if (shared.isNullOrEmpty()) return null
            return mapOf("kind" to "shared_text", "text" to shared)
        }
        if (intent.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        // The provider's display name is preferred because a content URI's last segment need not
        // be a file name. lastPathSegment is the fallback when the query gives nothing.
        val display = queryDisplayName(uri) ?: uri.lastPathSegment
        // The intent's declared type wins over the resolver's. When both are null the empty string
        // is used, which matches none of the listed types, so only the name or path can then
        // qualify the file.
        val mime = intent.type ?: contentResolver.getType(uri) ?: ""
        // Any one of three signals is enough: the display-name suffix, the URI-path suffix, or a
        // MIME type in the set, all case-insensitive. For example, a name of 'Flight.SER' with
        // type application/octet-stream still qualifies.
        val isSer =
            (display?.endsWith(".ser", ignoreCase = true) == true) ||
            (uri.path?.endsWith(".ser", ignoreCase = true) == true) ||
            mime.lowercase() in setOf(
                "application/x-ser",
                "application/ser",
                "video/x-ser",
                "application/x-java-serialized-object",
                "application/java-serialized-object",
            )
        if (!isSer) return null
        // display is null only when both the name query and lastPathSegment gave nothing; the
        // fixed fallback keeps the name entry non-null.
        val name = display ?: "recording.ser"
        return mapOf(
            "kind" to "ser",
            "uri" to uri.toString(),
            "name" to name,
            "mimeType" to mime,
        )
    }

    /**
     * Reads the content behind a URI string for Dart. Spatial files come back as raw bytes: those
     * with a kmz, ovkmz or ovkml extension on the display name or path, or a MIME type containing
     * google-earth.kmz. Everything else is read whole as text. The return null statements inside
     * runCatching leave the whole function, because runCatching is inline. Any exception from
     * parsing, querying or reading also produces null.
     */
    fun readSharedContent(uriString: String?): Map<String, Any?>? {
        if (uriString.isNullOrEmpty()) return null
        return runCatching {
            val uri = Uri.parse(uriString)
            val name = queryDisplayName(uri)
            val mime = contentResolver.getType(uri)
            val displayName = name ?: uri.lastPathSegment
            // substringAfterLast falls back to the whole string, so a name without a dot counts as
            // its own extension. 'Trip.KMZ' gives kmz, while 'archive' gives archive, which is in
            // no set.
            val extension = displayName?.let { it.substringAfterLast('.', it).lowercase() }
            val pathExt = uri.path?.let { it.substringAfterLast('.', it).lowercase() }
            val spatialExt = extension in setOf("kmz", "ovkmz", "ovkml") || pathExt in setOf("kmz", "ovkmz", "ovkml")
            val googleEarth = mime?.lowercase()?.contains("google-earth.kmz") == true
            if (spatialExt || googleEarth) {
                // The stream is read fully into memory; a null stream makes the whole call return
                // null.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
                // A resolver type is kept as is. Only when it is missing and the extension is kmz
                // is the Google Earth KMZ type supplied, so ovkmz or ovkml files without a
                // resolver type report null.
                val resolvedMime = mime ?: if (extension == "kmz" || pathExt == "kmz") {
                    "application/vnd.google-earth.kmz"
                } else {
                    null
                }
                mapOf(
                    "name" to displayName,
                    "mimeType" to resolvedMime,
                    "bytes" to bytes,
                )
            } else {
                // The text branch reads as UTF-8, the Kotlin default for bufferedReader. It
                // repeats the name and type queries, so its name entry is the provider's display
                // name only, without the lastPathSegment fallback used above.
                val text = contentResolver.openInputStream(uri)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    ?: return null
                mapOf(
                    "name" to queryDisplayName(uri),
                    "mimeType" to contentResolver.getType(uri),
                    "text" to text,
                )
            }
        }.getOrNull()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppPackageInfo(): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES,
            )
        }

    companion object {
        /**
         * Volatile so that a write from another thread is seen by showMainlandBuildDialog on the
         * main thread. The dialog is offered only while this is true.
         */
        @Volatile
        @JvmField
        var mainlandBuildRequired = false

        /**
         * Reports whether the AMap SDK classes can be loaded. Referencing AMapOptions.CREATOR
         * forces the class to load. A missing class raises an error that runCatching catches,
         * since it catches every Throwable, and it becomes false. The result is logged on each
         * call and not cached.
         */
        @JvmStatic
        fun isMainlandMapSdkAvailable(): Boolean {
            // Touching the AMap options creator fails when the AMap SDK is not packaged.
            val available =
                runCatching {
                    AMapOptions.CREATOR
                    true
                }.getOrDefault(false)
            Log.i("PlanItMapAvailability", "mainlandMapSdk=$available")
            return available
        }
    }

    /**
     * Broadcast action checked by handleDebugIntent; on builds without the debuggable flag, an
     * intent carrying it is ignored.
     */
    val debugRtlSdrSnapshotAction =
        "com.solriza.planitearth.DEBUG_RTL_SDR_SNAPSHOT"
    /**
     * Channel names registered in configureFlutterEngine. Dart must create its MethodChannel
     * instances with exactly the same strings, or its calls find no handler.
     */
    val cameraLensInfoChannel = "planitlive/camera_lens_info"
    val defaultWebSearchChannel = "planit/default_web_search"
    val arCaptureChannel = "planitlive/ar_capture"
    val fileImportChannel = "planitlive/file_import"
    val apkInstallerChannel = "planitearth/apk_installer"
    val cameraPreviewRotationChannel = "planitearth/camera_preview_rotation"
    val externalFileChannelName = "planit/external_file"
    val mapNavChannel = "planit/map_nav"
    val calendarAddChannel = "planit/calendar_add"
    val storagePathsChannel = "planit/storage_paths"
    val proImportChannel = "planit/pro_import"
    val gmsChannel = "planit/gms"
    val deviceInfoChannel = "planit/device_info"
    val appLocaleChannel = "planit/app_locale"
    val appIntegrityChannel = "planit/app_integrity"

    val trackRecordChannel = "planit/track_record"
    val airplaneAlertChannel = "planit/airplane_alert"
    val eclipseReminderChannel = "planit/eclipse_reminder"
    val mountTrackingChannel = "planit/mount_tracking"
    val alipayChannel = "planit/alipay"
    val rtlSdrAdsbChannel = "planit/rtl_sdr_adsb"
    val usbCameraChannel = "planit/usb_camera"
    val usbSerialChannel = "planit/usb_serial"
    val eafUsbChannel = "planit/eaf_usb"
    val filterWheelUsbChannel = "planit/filter_wheel_usb"
    val astroCameraChannel = "planit/astro_camera"
    val mountWifiChannel = "planit/mount_wifi"
    val mountClassicBluetoothChannel = "planit/mount_classic_bluetooth"
    /**
     * Holds the external-file channel once configureFlutterEngine has run. onNewIntent checks it
     * to decide between sending an incoming file to Dart right away and keeping it in
     * pendingIncoming.
     */
    var external: MethodChannel? = null
    /**
     * Latest parsed incoming payload. onCreate always overwrites it with the launch intent's
     * result, possibly null; onNewIntent stores into it only while external is still null.
     */
    var pendingIncoming: Any? = null

    /**
     * Supplies the engine's command-line switches. The arguments are read when the activity
     * creates its engine, so flags added here apply from engine start.
     */
    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = super.getFlutterShellArgs()
        // Huawei and Honor devices on Android 10 and older run with Skia
        // instead of Impeller.
        val huaweiImpellerIssue =
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
                "${Build.MANUFACTURER} ${Build.BRAND}"
                    .lowercase()
                    .let { it.contains("huawei") || it.contains("honor") }
        if (huaweiImpellerIssue) {
            args.add("--enable-impeller=false")
        }
        // The HNAPH device on API 36 runs with HCPP and surface control.
        if (
            !huaweiImpellerIssue &&
                Build.VERSION.SDK_INT == 36 &&
                Build.DEVICE.equals("HNAPH", ignoreCase = true)
        ) {
            args.add("--enable-hcpp-and-surface-control")
        }
        // Record the chosen renderer in crash reports.
        try {
            // Any Throwable from the crash reporter is swallowed, so reporting never stops engine
            // start. The key records skia only when Impeller was turned off above.
            FirebaseCrashlytics.getInstance()
                .setCustomKey("flutter_renderer", if (huaweiImpellerIssue) "skia" else "impeller")
        } catch (_: Throwable) {
        }
        return args
    }

    /**
     * Set before the launch so the delayed calls queued on every resume do not open the dialog
     * twice. It is cleared again if the launch throws, letting a later resume retry.
     */
    var mainlandBuildDialogShown = false

    /**
     * Opens MainlandBuildRequiredActivity when the companion flag demands it. It does so at most
     * once per activity instance while the launch succeeds, and never while the activity is
     * finishing.
     */
    fun showMainlandBuildDialog() {
        if (!mainlandBuildRequired || mainlandBuildDialogShown || isFinishing) return
        mainlandBuildDialogShown = true
        try {
            startActivity(Intent(this, MainlandBuildRequiredActivity::class.java))
        } catch (error: Exception) {
            mainlandBuildDialogShown = false
            Log.e("PlanItMapAvailability", "Could not show build dialog", error)
        }
    }

    /**
     * A debug-only hook that returns at once on builds without FLAG_DEBUGGABLE or for any other
     * action. Otherwise it does one of two things. It either runs a native probe on a background
     * thread and logs the outcome, or asks the ADS-B receiver for a snapshot around the given
     * position.
     */
    fun handleDebugIntent(intent: Intent?) {
        val isDebugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!isDebugBuild || intent?.action != debugRtlSdrSnapshotAction) return
        // Extras are read as any Number, so both integer and floating values work. Missing or
        // non-numeric extras fall back to 0.0 for latitude and longitude and 80.0 for the radius.
        val latitude = (intent.extras?.get("lat") as? Number)?.toDouble() ?: 0.0
        val longitude = (intent.extras?.get("lng") as? Number)?.toDouble() ?: 0.0
        val radiusNm = (intent.extras?.get("radiusNm") as? Number)?.toDouble() ?: 80.0
        // testMode is written to the receiver's shared flag before branching, so it changes even
        // when the probe path is taken.
        RtlSdrAdsbReceiver.receiverActive = intent.getBooleanExtra("testMode", false)
        if (intent.getBooleanExtra("nativeProbe", false)) {
            // The probe runs off the main thread. Each part catches every Throwable and turns it
            // into an error string with newlines replaced by spaces, so a single log line always
            // reports both parts.
            Thread {
                val sdr = try {
                    // Gain is read from the activity's current intent, with 49 as the default.
                    // Both callers make that the intent being handled: onCreate passes the launch
                    // intent, and onNewIntent calls setIntent first.
                    RtlSdrAdsbReceiver.runNativeProbe(
                        1_090_000_000L,
                        2_048_000L,
                        this@MainActivity.intent.getIntExtra("gain", 49),
                    )
                } catch (error: Throwable) {
                    "error=${error::class.java.simpleName}:${error.message.orEmpty().replace('\n', ' ')}"
                }
                val rtlink = try {
                    // A missing serial bridge reports port=-1 rather than an error.
                    val port = usbSerialBridge?.probeRtlinkReady(includeExclusive = true) ?: -1
                    "port=$port"
                } catch (error: Throwable) {
                    "port=error=${error::class.java.simpleName}:${error.message.orEmpty().replace('\n', ' ')}"
                }
                Log.i("RtlSdrAdsb", "qualification rtlSdr $sdr $rtlink")
            }.start()
            return
        }
        Log.i(
            "RtlSdrAdsb",
            "debug intent snapshot lat=$latitude lng=$longitude radiusNm=$radiusNm testMode=${RtlSdrAdsbReceiver.receiverActive}",
        )
        // Reading the lazy value creates the RtlSdrAdsbReceiver on first use; a new
        // DebugIntentSnapshotResult is passed as the callback for the reply.
        rtlSdrAdsbBridgeLazy.value.requestSnapshot(
            latitude,
            longitude,
            radiusNm,
            DebugIntentSnapshotResult(),
        )
    }

    /**
     * Turns hardware focus, camera and volume-down keys into shutter events for Dart. Presses are
     * tracked per (deviceId, keyCode) pair in pendingKeys, each mapped to the target that was
     * current at press time. Handled keys are consumed; everything else, including every key while
     * no bridge exists, goes to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keys = keyEventBridge
        var handled = false
        if (keys != null) {
            val hasWindowFocus = hasWindowFocus()
            val pending = keys.pendingKeys
            // The focus key sends "focus" on press; camera and volume-down keys
            // send "capture" on release.
            val isFocusKey = event.keyCode == KeyEvent.KEYCODE_FOCUS
            if (isFocusKey || event.keyCode == KeyEvent.KEYCODE_CAMERA || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                val key = event.deviceId to event.keyCode
                handled = when (event.action) {
                    KeyEvent.ACTION_DOWN ->
                        if (event.repeatCount > 0) {
                            pending.containsKey(key)
                        } else {
                            val target = keys.lastTarget
                            // A first press is refused when there is no target, the window lacks
                            // focus, or it is the focus key while focus keys are disabled. Refused
                            // presses are not recorded, so their release is passed through as
                            // well.
                            if (target == null || !hasWindowFocus || (isFocusKey && !keys.focusKeyEnabled)) {
                                false
                            } else {
                                pending[key] = target
                                if (isFocusKey) {
                                    keys.sendKeyEvent(target, "focus")
                                }
                                true
                            }
                        }
                    KeyEvent.ACTION_UP -> {
                        val target = pending.remove(key)
                        if (target == null) {
                            false
                        } else {
                            // The release fires capture only if the key is not the focus key, the
                            // window still has focus, the system did not cancel the event, and the
                            // target is unchanged since the press. Example: press volume-down on
                            // target A, Dart switches to B, then release. No capture is sent, but
                            // the release is still consumed.
                            if (!isFocusKey && hasWindowFocus && !event.isCanceled && keys.lastTarget == target) {
                                keys.sendKeyEvent(target, "capture")
                            }
                            true
                        }
                    }
                    else -> false
                }
            }
        }
        // Short-circuits: when handled is true, super never sees the event.
        return handled || super.dispatchKeyEvent(event)
    }

    var fujiSdkBridge: FujiSdkBridge? = null

    /**
     * Sensor sizes already reported, formatted to two decimals, so cameras sharing one sensor size
     * appear once. The set lives on the activity, so its entries persist between calls to
     * collectCameraLensInfo.
     */
    val seenLensSensorKeys = LinkedHashSet<String>()

    /**
     * Adds one entry to target for a camera with a single focal length, giving its 35
     * mm-equivalent focal length, field of view in degrees and sensor area. Cameras are skipped
     * without error when they lack focal-length or sensor data, have several focal lengths, or
     * have a sensor size already seen.
     */
    fun collectCameraLensInfo(
        target: ArrayList<Map<String, Any?>>,
        cameraIdentifier: String,
        characteristics: CameraCharacteristics,
    ) {
        val focalLengths =
            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?: return
        if (focalLengths.isEmpty()) return
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return
        // Only fixed-focal-length cameras are listed, once per sensor size.
        if (focalLengths.size > 1) return
        // Example: a 6.17 x 4.55 mm sensor gives the key 6.17x4.55. Two cameras whose sizes differ
        // only past the second decimal collapse to one key.
        val sensorKey = "%.2fx%.2f".format(sensor.width, sensor.height)
        if (!seenLensSensorKeys.add(sensorKey)) return
        // Pinhole field of view, 2·atan(size / (2·f)). With a 4.55 mm sensor height and a 4.0 mm
        // focal length: 4.55 / 8.0 = 0.569, atan gives 29.6°, so about 59.3° vertically.
        val verticalFov =
            2 * Math.toDegrees(
                atan(sensor.height /
                    (2.0 * focalLengths.first()))
            )
        val horizontalFov =
            2 * Math.toDegrees(
                atan(sensor.width /
                    (2.0 * focalLengths.first()))
            )
        // Scales the focal length by 36 mm, the full-frame width, over the sensor width. For 4.0
        // mm on a 6.17 mm wide sensor: 4.0 × 36 / 6.17 ≈ 23.3 mm.
        val brown = focalLengths.first() * 36.0 / sensor.width
        target += mapOf(
            "cameraId" to cameraIdentifier,
            "focalLength35" to brown,
            "horizontalFov" to horizontalFov,
            "verticalFov" to verticalFov,
            "sensorArea" to (sensor.width.toDouble() * sensor.height.toDouble()),
        )
    }

    var arCaptureBridge: CameraController? = null

    var cameraPreviewBridge: CameraPreviewTextureHandler? = null

    /**
     * True only if the Play services package is enabled and installed and GoogleApiAvailability
     * reports SUCCESS. A missing package makes getApplicationInfo throw NameNotFoundException,
     * which the catch turns into false. Every outcome is logged under the map-availability tag.
     */
    fun isGmsUsable(): Boolean =
        try {
            val appInfo = packageManager.getApplicationInfo("com.google.android.gms", 0)
            // The package must be enabled and installed, and Play services must
            // report a successful availability check.
            val installed =
                appInfo.enabled &&
                    (appInfo.flags and ApplicationInfo.FLAG_INSTALLED) != 0
            val availability =
                GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this)
            val usable = installed && availability == ConnectionResult.SUCCESS
            Log.i(
                "PlanItMapAvailability",
                "gmsInstalled=$installed availability=$availability usable=$usable",
            )
            usable
        } catch (error: Exception) {
            Log.i(
                "PlanItMapAvailability",
                "gmsInstalled=false usable=false (${error.javaClass.simpleName})",
            )
            false
        }

    var mainChannelBridge: ImageClassifier? = null

    var huaweiAuthBridge: HuaweiAuthBridge? = null

    /**
     * The Result waiting on the permission request handled under code 8801 in
     * onRequestPermissionsResult. It is answered with the grant state and then cleared.
     */
    var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * Null before configureFlutterEngine and after cleanUpFlutterEngine; while it is null,
     * dispatchKeyEvent passes every key through.
     */
    var keyEventBridge: CameraShutterKeys? = null

    /**
     * Registers every native bridge on the engine's binary messenger. The bridges stored in fields
     * are the ones released in cleanUpFlutterEngine or onDestroy. USB bridges also register
     * broadcast receivers here, and teardown unregisters them. Each NativeMethodHandler receives
     * this activity and a distinct integer, one per channel.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // A single IntRef box passed by reference to AutoRotationHandler, so any value the handler
        // stores in it survives between its calls.
        val lockedRequestedOrientation = Ref.IntRef()
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            cameraPreviewRotationChannel,
        ).setMethodCallHandler(AutoRotationHandler(lockedRequestedOrientation, this))
        keyEventBridge =
            CameraShutterKeys(flutterEngine.dartExecutor.binaryMessenger)
        arCaptureBridge = CameraController(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
            flutterEngine.renderer,
        )
        cameraPreviewBridge = CameraPreviewTextureHandler(
            flutterEngine.dartExecutor.binaryMessenger,
            flutterEngine.renderer,
        )
        mainChannelBridge = ImageClassifier(flutterEngine.dartExecutor.binaryMessenger)
        huaweiAuthBridge =
            HuaweiAuthBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // Held weakly so the static RemoteNotifications holder does not keep a destroyed activity
        // alive. Lifecycle callbacks compare it with this before touching the shared state.
        RemoteNotifications.activityRef = WeakReference(this)
        val feedbackChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/feedback_push")
        feedbackChannel.setMethodCallHandler(PushMethodHandler(this))
        // The channel and activity are set before the launch intent is passed to
        // RemoteNotifications.handleLaunchIntent, so that call already sees both.
        RemoteNotifications.channel = feedbackChannel
        RemoteNotifications.handleLaunchIntent(this, intent)
        trackRecorder =
            SpeechRecognitionHandler(this, flutterEngine.dartExecutor.binaryMessenger)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "planit/kakao-native",
            KakaoNativeViewFactory(this, flutterEngine.dartExecutor.binaryMessenger),
        )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, cameraLensInfoChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 0),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, defaultWebSearchChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 9),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, appLocaleChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 12),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "solriza/seestar_media").setMethodCallHandler(
            NativeMethodHandler(this, 19),
        )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, arCaptureChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 13),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, trackRecordChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 14),
            )
        // Kept in a local because the AirplaneAlertService callback below sends its events through
        // this channel.
        val airplaneChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, airplaneAlertChannel)
        airplaneChannel.setMethodCallHandler(
            NativeMethodHandler(this, 15),
        )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, eclipseReminderChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 16),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, mountTrackingChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 17),
            )
        // Events are posted to the UI thread because Flutter platform-channel calls must run
        // there. onDestroy sets this callback back to null.
        AirplaneAlertService.onEvent = {
            runOnUiThread { airplaneChannel.invokeMethod("event", it) }
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, fileImportChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 18),
            )
        // ApkUpdater receives the same channel it is registered on, not just the messenger.
        val apkMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, apkInstallerChannel)
        val apkUpdater = ApkUpdater(this, apkMethodChannel)
        apkMethodChannel.setMethodCallHandler { call, result ->
            apkUpdater.handleMethodCall(call, result)
        }
        val alipayBridge = AlipayBridge(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, alipayChannel).setMethodCallHandler {
                call,
                result,
            ->
            alipayBridge.handleMethodCall(call, result)
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, proImportChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 1),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/photo_pick")
            .setMethodCallHandler(
                NativeMethodHandler(this, 2),
            )
        // This channel is also stored in external for onNewIntent. Until this runs, incoming files
        // are kept in pendingIncoming.
        val externalChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            externalFileChannelName,
        )
        external = externalChannel
        externalChannel.setMethodCallHandler(
            NativeMethodHandler(this, 3),
        )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, mapNavChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 4),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, calendarAddChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 5),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, storagePathsChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 6),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, gmsChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 7),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, deviceInfoChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 8),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, appIntegrityChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 10),
            )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, rtlSdrAdsbChannel)
            .setMethodCallHandler(
                NativeMethodHandler(this, 11),
            )
        // USB camera setup: the session handles calls on the channel and keeps the channel for
        // itself. Its deviceEventReceiver gets the attach and detach broadcasts.
        usbCameraBridge = UsbCameraSession(this)
        val cameraChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/usb_camera")
        cameraChannel.setMethodCallHandler(usbCameraBridge)
        val cameraDeviceReceiver =
            usbCameraBridge!!.deviceEventReceiver
        usbCameraBridge!!.channel = cameraChannel
        val cameraDeviceFilter =
            IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        cameraDeviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // API 33 and later register through NotificationHelper. Older releases call registerReceiver
        // directly, with the lint warning about unspecified receiver flags suppressed.
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerActivityEventReceiver(
                this,
                cameraDeviceReceiver,
                cameraDeviceFilter,
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(cameraDeviceReceiver, cameraDeviceFilter)
        }
        fujiSdkBridge = FujiSdkBridge(this).also { bridge ->
            // The Fuji bridge shares the USB camera channel.
            bridge.attach(cameraChannel)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/fuji_sdk")
                .setMethodCallHandler(bridge)
        }
        // Serial setup mirrors the camera one: a handler, a stored channel and an attach/detach
        // receiver, registered in the same version-dependent way.
        usbSerialBridge = SerialPortController(this)
        val serialChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/usb_serial")
        serialChannel.setMethodCallHandler(usbSerialBridge)
        val serialReceiver = usbSerialBridge!!.deviceReceiver
        usbSerialBridge!!.channel = serialChannel
        val serialFilter = IntentFilter()
        serialFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        serialFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerActivityStateReceiver(this, serialReceiver, serialFilter)
        } else {
            registerReceiver(serialReceiver, serialFilter)
        }
        eafUsbBridge = EafUsbBridge(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/eaf_usb")
            .setMethodCallHandler(eafUsbBridge)
        filterWheelUsbBridge = EfwUsbBridge(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/filter_wheel_usb")
            .setMethodCallHandler(filterWheelUsbBridge)
        astroCameraBridge = AstroCameraBridge(this)
        val astroChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "planit/astro_camera",
        )
        astroChannel.setMethodCallHandler(astroCameraBridge)
        val astroReceiver = astroCameraBridge!!.usbReceiver
        val permissionReceiver = astroCameraBridge!!.permissionReceiver
        astroCameraBridge!!.channel = astroChannel
        // The astro bridge has two receivers, one for this permission action and one for USB
        // attach and detach, each registered separately.
        val permissionFilter = IntentFilter("com.solriza.planitearth.ASI_CAMERA_PERMISSION")
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later the two astro receivers are registered through NotificationHelper;
            // older releases use registerReceiver.
            NotificationHelper.registerActivityReceiver(this, permissionReceiver, permissionFilter)
        } else {
            registerReceiver(permissionReceiver, permissionFilter)
        }
        val astroFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerActivityReceiver(this, astroReceiver, astroFilter)
        } else {
            registerReceiver(astroReceiver, astroFilter)
        }
        // Wi-Fi, multicast discovery, classic Bluetooth and pairing bridges follow. Those that
        // keep a channel reference get it assigned right after registration.
        mountWifiBridge = WifiJoinHandler(this)
        val wifiChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, mountWifiChannel)
        wifiChannel.setMethodCallHandler(mountWifiBridge)
        mountWifiBridge!!.channel = wifiChannel
        indigoDiscoveryBridge = MulticastLockHandler(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "planit/indigo_discovery")
            .setMethodCallHandler(indigoDiscoveryBridge)
        mountClassicBluetoothBridge = BluetoothSerialHandler(this)
        val bluetoothChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, mountClassicBluetoothChannel)
        bluetoothChannel.setMethodCallHandler(mountClassicBluetoothBridge)
        mountClassicBluetoothBridge!!.channel = bluetoothChannel
        nikonClassicPairingBridge = NikonPairingHandler(this)
        MethodChannel(flutterEngine!!.getDartExecutor().getBinaryMessenger(), "planit/nikon_classic_pairing")
            .setMethodCallHandler(nikonClassicPairingBridge)
    }

    var filterWheelUsbBridge: EfwUsbBridge? = null

    var indigoDiscoveryBridge: MulticastLockHandler? = null

    var mountClassicBluetoothBridge: BluetoothSerialHandler? = null

    var nikonClassicPairingBridge: NikonPairingHandler? = null

    var mountWifiBridge: WifiJoinHandler? = null

    /**
     * Each bridge is detached from its channel, its executors and threads are stopped, and its
     * receivers are unregistered. Then its field is set to null, so later callbacks such as
     * onActivityResult find nothing. super.cleanUpFlutterEngine runs only after all bridge work.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Release every engine-bound bridge before the engine goes away.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            cameraPreviewRotationChannel,
        ).setMethodCallHandler(null)
        // Clearing lastTarget and pendingKeys stops dispatchKeyEvent from sending events to a
        // target on the old engine.
        keyEventBridge?.let {
            it.lastTarget = null
            it.pendingKeys.clear()
            it.channel.setMethodCallHandler(null)
        }
        keyEventBridge = null
        // Capture stops before the camera thread quits. The USB capture's receiver is unregistered
        // before its executor and handler thread stop, and quitSafely
        // still runs messages already queued.
        arCaptureBridge?.let {
            it.methodChannel.setMethodCallHandler(null)
            it.eventChannel.setStreamHandler(null)
            it.eventSink = null
            it.stopSession()
            val usbCapture = it.usbMonitor
            usbCapture.activity.unregisterReceiver(usbCapture.permissionReceiver)
            usbCapture.executor.shutdown()
            usbCapture.captureThread.quitSafely()
            it.cameraThread.quitSafely()
        }
        arCaptureBridge = null
        // Each preview is flagged released before its texture is released, and the map is then
        // emptied.
        cameraPreviewBridge?.let {
            it.channel.setMethodCallHandler(null)
            val previews = it.textures
            for (preview in previews.values) {
                preview.released = true
                preview.producer.release()
            }
            previews.clear()
            it.executor.shutdown()
        }
        cameraPreviewBridge = null
        fujiSdkBridge?.dispose()
        fujiSdkBridge = null
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each call is wrapped and failures are ignored.
        usbCameraBridge?.let { session ->
            try {
                session.activity.unregisterReceiver(session.permissionReceiver)
            } catch (_: Exception) {
            }
            try {
                session.activity.unregisterReceiver(session.deviceEventReceiver)
            } catch (_: Exception) {
            }
            val connection = session.connection
            val bulkOut = session.bulkOutEndpoint
            val transactionId = session.lastTransactionId
            // CloseSession is sent only when there is an open connection, an OUT endpoint and a
            // non-negative transaction id.
            if (connection != null && bulkOut != null && transactionId >= 0) {
                // PTP CloseSession (0x1003) command container with the next transaction id.
                val next = transactionId + 1
                // The last four bytes are next in little-endian order. For a transactionId of
                // 0x1FF, next is 0x200, giving the bytes 0x00, 0x02, 0x00, 0x00.
                val command = byteArrayOf(
                    12, 0, 0, 0, 1, 0, 3, 16,
                    (next and 0xff).toByte(),
                    ((next shr 8) and 0xff).toByte(),
                    ((next shr 16) and 0xff).toByte(),
                    ((next shr 24) and 0xff).toByte(),
                )
                try {
                    // Both transfers time out after 300 ms. The reply is read only when all 12
                    // bytes went out and an IN endpoint exists; otherwise -1 is logged in its
                    // place. Any exception is only logged.
                    val written = connection.bulkTransfer(bulkOut, command, 12, 300)
                    val bulkIn = session.bulkInEndpoint
                    Log.i(
                        "UsbCameraBridge",
                        "teardown CloseSession: written=$written response=" +
                            (if (written == 12 && bulkIn != null) connection.bulkTransfer(bulkIn, ByteArray(64), 64, 300) else -1),
                    )
                } catch (error: Exception) {
                    Log.i("UsbCameraBridge", "teardown CloseSession failed: $error")
                }
            }
            // The stream is detached while holding the session lock but closed after the lock is
            // released, so closeConnection runs without it.
            val stream = synchronized(session.lock) { session.detachSession() }
            if (stream != null) {
                session.closeConnection(stream)
            }
            // shutdown lets already queued tasks finish, unlike the shutdownNow used for the
            // serial, EAF and EFW bridges below.
            session.ioExecutor.shutdown()
            session.readExecutor.shutdown()
        }
        usbCameraBridge = null
        // The port is closed before the executor is interrupted with shutdownNow, and both
        // receivers are unregistered with failures ignored.
        usbSerialBridge?.let {
            val context = it.activity
            it.closePort()
            it.executor.shutdownNow()
            try {
                context.unregisterReceiver(it.permissionReceiver)
            } catch (_: Exception) {
            }
            try {
                context.unregisterReceiver(it.deviceReceiver)
            } catch (_: Exception) {
            }
            it.channel = null
        }
        usbSerialBridge = null
        // The disposed flag is set first. Then a pending permission request, whose Result sits in
        // the pair's second slot, is answered with a 'disposed' error so the Dart caller gets a
        // reply.
        eafUsbBridge?.let {
            it.disposed = true
            it.pendingPermission?.second?.error("disposed", "EAF USB bridge closed", null)
            it.pendingPermission = null
            try {
                it.activity.unregisterReceiver(it.permissionReceiver)
            } catch (_: Exception) {
            }
            it.closeDevice()
            it.executor.shutdownNow()
        }
        eafUsbBridge = null
        // Same order as the EAF bridge, with closed as the flag.
        filterWheelUsbBridge?.let {
            it.closed = true
            it.pendingPermission?.second?.error("disposed", "EFW USB bridge closed", null)
            it.pendingPermission = null
            try {
                it.activity.unregisterReceiver(it.permissionReceiver)
            } catch (_: Exception) {
            }
            it.closeConnection()
            it.executor.shutdownNow()
        }
        filterWheelUsbBridge = null
        mountWifiBridge?.let {
            it.releaseNetwork()
            it.channel = null
        }
        mountWifiBridge = null
        // The multicast lock is released only while it is held; the field is cleared either way.
        indigoDiscoveryBridge?.let {
            val lock = it.multicastLock
            if (lock != null && lock.isHeld) {
                lock.release()
            }
            it.multicastLock = null
        }
        indigoDiscoveryBridge = null
        mountClassicBluetoothBridge?.let {
            it.disconnect()
            it.channel = null
            it.executor.shutdownNow()
        }
        mountClassicBluetoothBridge = null
        // A pairing still in progress is finished with a cancelled status, so its caller gets an
        // answer.
        nikonClassicPairingBridge?.let { bridge ->
            bridge.pendingPairing?.let { bridge.finishPairing(it, null, "cancelled", null) }
        }
        nikonClassicPairingBridge = null
        astroCameraBridge?.let { bridge ->
            val context = bridge.activity
            // The generation counter is advanced, inside a block synchronized on the counter
            // itself, before any session or recording is closed.
            synchronized(bridge.previewGeneration) {
                bridge.previewGeneration.incrementAndGet()
            }
            bridge.channel = null
            bridge.stopPreview()
            // An active recording has its stream closed with failures ignored, then its output is
            // closed. The field is cleared even when there was no recording.
            val recording = bridge.downloadWriter
            if (recording != null) {
                runCatching { recording.stream.close() }
                recording.output.close()
            }
            bridge.downloadWriter = null
            bridge.closeCamera()
            runCatching { context.unregisterReceiver(bridge.permissionReceiver) }
            runCatching { context.unregisterReceiver(bridge.usbReceiver) }
            bridge.backgroundExecutor.shutdown()
            bridge.postProcessExecutor.shutdown()
        }
        astroCameraBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    var astroCameraBridge: AstroCameraBridge? = null

    /**
     * Result and output path for a screen recording started from onActivityResult. The result is
     * answered later through ScreenRecordService.onStopped, not when recording starts.
     */
    var pendingScreenRecordResult: MethodChannel.Result? = null
    var pendingRecordingPath: String? = null
    /**
     * Request codes for the screen-capture and file-import flows, matched in onActivityResult.
     */
    val screenRecordRequestCode = 7401

    var pendingFileImportResult: MethodChannel.Result? = null
    val fileImportRequestCode = 7402

    var usbCameraBridge: UsbCameraSession? = null

    var usbSerialBridge: SerialPortController? = null

    var eafUsbBridge: EafUsbBridge? = null

    /**
     * Each lazy value creates its object on first read. onActivityResult reads the two picker
     * values on every result that gets past the Huawei and astro branches, creating them if
     * needed.
     */
    val rtlSdrAdsbBridgeLazy = lazy { RtlSdrAdsbReceiver(this) }

    val cameraManagerLazy = lazy { getSystemService(Context.CAMERA_SERVICE) as CameraManager }

    val documentTreePickerLazy = lazy { DocumentTreeHelper(this) }

    val filePickerLazy = lazy { PhotoPicker(this) }

    /** The device's hardware id, read once; NativeMethodHandler hands it out after consent. */
    val mapboxPigeonLazy = lazy { Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty() }

    /**
     * Routes activity results by request code to the flow that stored a pending Result. Every
     * branch reads the pending result, clears it and then answers; when nothing was pending it
     * just returns. Codes that match no branch are left to super, which has already run.
     */
    override fun onActivityResult(
        requestId: Int,
        resultCode: Int,
        resultData: Intent?,
    ) {
        super.onActivityResult(requestId, resultCode, resultData)
        val huaweiAuth = huaweiAuthBridge
        // A cancel with no data answers null. A successful task answers the authorization code, or
        // an error when the code is empty. A failed task answers null when its ApiException status
        // is 2012 or 16, and an error otherwise, including non-ApiException failures whose status
        // is null.
        if (huaweiAuth != null && requestId == 48219) {
            val result = huaweiAuth.pendingResult ?: return
            huaweiAuth.pendingResult = null
            if (resultCode == Activity.RESULT_CANCELED && resultData == null) {
                result.success(null)
                return
            }
            val task = AccountAuthManager.parseAuthResultFromIntent(resultData)
            if (task.isSuccessful) {
                val authorizationCode = task.result?.authorizationCode
                if (!authorizationCode.isNullOrEmpty()) {
                    result.success(authorizationCode)
                    return
                }
                result.error("huawei_failed", "Missing Huawei authorization code.", null)
                return
            }
            val statusCode = (task.exception as? ApiException)?.statusCode
            if (statusCode != 2012 && statusCode != 16) {
                result.error("huawei_failed", "Huawei sign-in failed.", null)
                return
            }
            result.success(null)
            return
        }
        val astroBridge = astroCameraBridge
        // Persistent read and write access is requested for the chosen tree; a failure is only
        // logged and the URI is still saved. RecordingStorage.cacheValid is reset before the
        // new URI is written, then currentFolderInfo is returned to Dart.
        if (astroBridge != null && requestId == 23058) {
            val result = astroBridge.folderResult ?: return
            astroBridge.folderResult = null
            val treeUri = resultData?.data
            if (resultCode != Activity.RESULT_OK || treeUri == null) {
                result.success(null)
                return
            }
            runCatching {
                astroBridge.activity.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }.onFailure { error -> Log.w("PlanItASI", "recording folder permission was not persisted", error) }
            RecordingStorage.cacheValid = false
            astroBridge.activity.getSharedPreferences("astro_recording_store", Context.MODE_PRIVATE).edit()
                .putString("recording_tree_uri", treeUri.toString()).apply()
            result.success(RecordingStorage.currentFolderInfo(astroBridge.activity))
            return
        }
        val documentTreePicker = documentTreePickerLazy.value
        // Only read permission is persisted, a SecurityException is ignored, and the URI is still
        // returned. The label is the part after the last '/': 'primary:DCIM/Astro' gives 'Astro',
        // while 'primary:Pictures' has no slash and is returned whole.
        if (requestId == 23057) {
            val result = documentTreePicker.pendingResult ?: return
            documentTreePicker.pendingResult = null
            val treeUri = resultData?.data
            if (resultCode != Activity.RESULT_OK || treeUri == null) {
                result.success(null)
                return
            }
            try {
                documentTreePicker.activity.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: SecurityException) {
            }
            val documentId = DocumentsContract.getTreeDocumentId(treeUri)
            result.success(
                mapOf(
                    "uri" to treeUri.toString(),
                    "documentId" to documentId,
                    "label" to
                        documentId.substringAfterLast(
                            '/',
                            documentId,
                        ),
                ),
            )
            return
        }
        val filePicker = filePickerLazy.value
        // Two request codes share one handler. The picked URI is read on a new thread through
        // DispatchRunnable, which receives the Result to answer.
        if (requestId == 23073 || requestId == 23074) {
            val result = filePicker.pendingResult ?: return
            filePicker.pendingResult = null
            val uri = resultData?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                Thread(DispatchRunnable(filePicker, uri, result, 2)).start()
                return
            }
            result.success(null)
            return
        }
        // The file is read as UTF-8 text on the main thread. A non-OK result, a null stream or any
        // thrown error answers null, never an error.
        if (requestId == fileImportRequestCode) {
            val result = pendingFileImportResult
            pendingFileImportResult = null
            if (result == null) return
            val uri = resultData?.data
            if (resultCode != Activity.RESULT_OK || uri == null) {
                result.success(null)
                return
            }
            try {
                val text =
                    contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use {
                        it.readText()
                    }
                result.success(text)
            } catch (_: Throwable) {
                result.success(null)
            }
            return
        }
        // Recording dimensions are rounded down to even values, so 1081 x 2341 becomes 1080 x
        // 2340. The capture grant and geometry go to ScreenRecordService in a START_RECORD intent.
        // Dart gets its boolean only when the service calls onStopped, while a refusal answers
        // false at once.
        if (requestId == screenRecordRequestCode) {
            val result = pendingScreenRecordResult
            pendingScreenRecordResult = null
            if (result == null) return
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                result.success(false)
                return
            }
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels / 2 * 2
            val height = metrics.heightPixels / 2 * 2
            val outputPath =
                File(cacheDir, "planit_ar_${System.currentTimeMillis()}.mp4").absolutePath
            pendingRecordingPath = outputPath
            ScreenRecordService.onStopped = { success ->
                runOnUiThread { result.success(success) }
            }
            val service =
                Intent(this, ScreenRecordService::class.java).apply {
                    action = "com.solriza.planitearth.START_RECORD"
                    putExtra("resultCode", resultCode)
                    putExtra("resultData", resultData)
                    putExtra("outputPath", outputPath)
                    putExtra("width", width)
                    putExtra("height", height)
                    putExtra("density", metrics.densityDpi)
                }
            // From API 26 the service is started as a foreground service through NotificationHelper;
            // older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForegroundServiceFrom(this, service)
            } else {
                startService(service)
            }
        }
    }

    var trackRecorder: SpeechRecognitionHandler? = null

    /**
     * Runs the integrity check before anything else. It then either shows PirateWarningActivity
     * and finishes, or sets the orientation and continues normal startup. The labeled run block
     * lets return@integrity skip the rest of the check without leaving onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        run integrity@{
            // If the inspection itself throws, only the error's class name is recorded and the
            // activity starts normally.
            val report = try {
                TamperDetector.collectTamperReport(this)
            } catch (error: Throwable) {
                runCatching {
                    FirebaseCrashlytics.getInstance().setCustomKey("pir_error", error.javaClass.simpleName)
                }
                return@integrity
            }
            TamperDetector.customKeys = report.flags.toList()
            TamperDetector.apkFileCertHash = report.signatureFile
            TamperDetector.appClass = report.appClass
            TamperDetector.appLabel = report.label
            val reasons = report.flags
            TamperDetector.releaseFingerprintMismatch = reasons.any { it == "version_name" || it == "version_code" }
            // Recording the report cannot abort startup; runCatching drops any failure.
            runCatching { TamperDetector.reportTamperKeys(report) }
            // Blocking reasons always count; conditional ones are ignored on
            // debuggable builds and trusted installers.
            if (reasons.none { it in TamperDetector.signatureFlagNames }) {
                // Decision order: any blocking reason marks the app pirated. With none, a report
                // with no conditional reason passes. A conditional reason passes on a debuggable
                // build or with a trusted installer, and otherwise falls through to the pirated
                // path below.
                if (reasons.none { it in TamperDetector.suspectFlagNames }) return@integrity
                if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
                    report.installer in TamperDetector.trustedInstallers
                ) {
                    return@integrity
                }
            }
            // The stored user id and name are copied only when non-blank, and a failure reading
            // preferences is ignored.
            TamperDetector.reportPending = true
            try {
                val preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                val userId = preferences.getString("flutter.parse_user_object_id", null)
                TamperDetector.accountId = if (userId == null || userId.isBlank()) null else userId
                val username = preferences.getString("flutter.parse_username", null)
                TamperDetector.accountName = if (username != null && !username.isBlank()) username else null
            } catch (_: Throwable) {
            }
            // The report is sent on a separate thread, and a timer task is scheduled to run once
            // after 60 seconds.
            Thread(DeferredCallback(applicationContext, report, 7)).start()
            Timer().schedule(TamperExitTask(), 60000L)
        }
        // The warning activity is started first, and super.onCreate is still called before finish
        // because Android requires it from every onCreate.
        if (TamperDetector.reportPending) {
            startActivity(Intent(this, PirateWarningActivity::class.java))
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        // This is set before super.onCreate. Screens whose smallest width is at least 600 dp may
        // rotate freely; anything narrower, such as a 411 dp phone, is held in portrait.
        requestedOrientation =
            if (resources.configuration.smallestScreenWidthDp >= 600) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        super.onCreate(savedInstanceState)
        // The launch intent goes through the same debug and incoming-file handling as later
        // intents. Its parsed payload is always stored in pendingIncoming rather than sent.
        handleDebugIntent(intent)
        pendingIncoming = parseIncomingIntent(intent)
    }

    /**
     * Answers an outstanding Huawei sign-in with null so Dart is not left waiting, then detaches
     * handlers. The shared notification state is cleared only while this instance is still the
     * registered activity, so a newer instance's registration is left alone. A pending
     * notification permission request gets an ACTIVITY_CLOSED error.
     */
    override fun onDestroy() {
        huaweiAuthBridge?.let {
            it.pendingResult?.success(null)
            it.pendingResult = null
            it.channel.setMethodCallHandler(null)
        }
        huaweiAuthBridge = null
        if (RemoteNotifications.activityRef.get() === this) {
            RemoteNotifications.ready = false
            RemoteNotifications.activityRef.clear()
            RemoteNotifications.channel?.setMethodCallHandler(null)
            RemoteNotifications.channel = null
            RemoteNotifications.pendingResult?.error("ACTIVITY_CLOSED", null, null)
            RemoteNotifications.pendingResult = null
        }
        // The recorder is told 'interrupted' and its recognition is stopped. Only then is its
        // executor shut down; onPause does the first part alone.
        trackRecorder?.let {
            it.channel.invokeMethod("interrupted", null)
            it.stopRecognition()
            it.executor.shutdown()
            it.channel.setMethodCallHandler(null)
        }
        trackRecorder = null
        mainChannelBridge?.let {
            it.channel.setMethodCallHandler(null)
            it.executor.shutdown()
            it.classifier.close()
        }
        mainChannelBridge = null
        // Removes the airplane callback so the service no longer posts to this activity's channel.
        AirplaneAlertService.onEvent = null
        super.onDestroy()
    }

    /**
     * setIntent comes first so code that reads intent, such as the gain extra in
     * handleDebugIntent, sees the new one. A recognized file or text goes straight to Dart as
     * externalFileOpened once the channel exists. Otherwise it is kept in pendingIncoming,
     * replacing any earlier one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        RemoteNotifications.handleLaunchIntent(this, intent)
        handleDebugIntent(intent)
        val incoming = parseIncomingIntent(intent) ?: return
        val ch = external
        if (ch == null) pendingIncoming = incoming
        else ch.invokeMethod("externalFileOpened", incoming)
    }

    /**
     * Stops speech capture and forgets shutter-key state, so a key released after the pause cannot
     * fire capture for a press made before it.
     */
    override fun onPause() {
        trackRecorder?.let {
            it.channel.invokeMethod("interrupted", null)
            it.stopRecognition()
        }
        keyEventBridge?.let {
            it.lastTarget = null
            it.pendingKeys.clear()
        }
        if (RemoteNotifications.activityRef.get() === this) {
            RemoteNotifications.ready = false
        }
        super.onPause()
    }

    /**
     * On every resume, runs the release-fingerprint and debug-state checks and marks notifications
     * as foreground only for the registered activity. It offers the mainland dialog 600 ms later,
     * and that method's own guards prevent duplicates.
     */
    override fun onPostResume() {
        super.onPostResume()
        TamperDetector.checkReleaseFingerprint(this)
        TamperDetector.collectDebugState(this)
        if (RemoteNotifications.activityRef.get() === this) {
            RemoteNotifications.ready = true
        }
        Handler(mainLooper).postDelayed({
            showMainlandBuildDialog()
        }, 600)
    }

    override fun onRequestPermissionsResult(
        requestId: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestId, permissions, grantResults)
        // Code 8842 refreshes the remote-notification setting and answers the pending request with
        // the new status; code 8801 answers pendingPermissionResult. Other codes are left to
        // super.
        when (requestId) {
            8842 -> {
                RemoteNotifications.setRemoteEnabled(
                    this,
                    RemoteNotifications.areNotificationsAllowed(this),
                )
                RemoteNotifications.pendingResult?.success(
                    RemoteNotifications.getPushStatus(this),
                )
                RemoteNotifications.pendingResult = null
            }
            8801 -> {
                // An empty grant array, which occurs when the request is interrupted, counts as
                // denied.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                pendingPermissionResult?.success(granted)
                pendingPermissionResult = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus drops tracked presses. The matching release then finds no entry and goes to
        // the default dispatch instead of firing capture.
        if (!hasFocus) keyEventBridge?.pendingKeys?.clear()
    }
}
