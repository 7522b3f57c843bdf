/*
 * Drives MainActivity through its Flutter method channels under Robolectric. Channels are called
 * by name through the engine's Dart executor, and the test reads back what the app sends to Dart.
 * setUp builds a fresh created activity for each test, and tests that need focus or layout make it
 * visible themselves. Activity results, permission results, started services and new intents are
 * fed in through the shadows, so request codes such as 23057, 7401 or 8842 must match the ones the
 * app launches with. A JVM-wide security manager, installed once unless one already exists,
 * refuses the process exits the integrity code triggers.
 */
package com.solriza.planitearth

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.LocaleManager
import android.app.NotificationManager
import android.app.SearchManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.LocaleList
import android.os.Looper
import android.provider.CalendarContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.SizeF
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import app.push.HmsPushService
import app.push.PushMessagingService
import app.push.RemoteNotifications
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Permission
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    companion object {
        /**
         * An untrusted run schedules the integrity gate's process exit a minute after MainActivity
         * starts; the test JVM refuses that exit, and the one Dart asks for on planit/app_integrity,
         * so later tests still run.
         */
        @JvmStatic
        @BeforeClass
        fun refuseProcessExit() {
            // An existing security manager is kept as it is, and in that case exits are not
            // filtered by this class.
            if (System.getSecurityManager() == null) {
                @Suppress("DEPRECATION")
                System.setSecurityManager(object : SecurityManager() {
                    // Both permission checks allow everything, so only exit is filtered and file,
                    // thread and reflection calls by the app and by Robolectric keep working.
                    override fun checkPermission(perm: Permission) {}
                    override fun checkPermission(perm: Permission, context: Any?) {}
                    override fun checkExit(status: Int) {
                        // The caller is found by scanning the current stack. An exit below
                        // TamperDetector, or below any class whose name begins with
                        // NativeMethodHandler's name (its nested and lambda classes included), is
                        // refused. Exits from any other code go ahead.
                        if (Thread.currentThread().stackTrace.any {
                                it.className == TamperDetector::class.java.name || it.className.startsWith(NativeMethodHandler::class.java.name)
                            }) {
                            // The message carries the status so
                            // forcedExitAnswersDartBeforeTheProcessEnds can assert that exit(0)
                            // was the call refused.
                            throw SecurityException("exit($status) refused in tests")
                        }
                    }
                })
            }
        }

        /** Installs [packageName] as an enabled app. */
        fun install(packageName: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            // Both enabled and FLAG_INSTALLED are set, the state in which the gms and hwid checks
            // below count the package as present.
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; enabled = true; flags = ApplicationInfo.FLAG_INSTALLED }
        })

        /** Installs an app of [packageName] whose activity answers [intent]. */
        fun resolves(intent: Intent, packageName: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "Main"; applicationInfo = ApplicationInfo() } })
    }

    /**
     * A getter, so each access gets the application Robolectric set up for the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * This is MainActivity's own engine, so calls reach the handlers it registered; the !! fails
     * at once if create() left no engine.
     */
    private val dart: DartExecutor get() = activity.flutterEngine!!.dartExecutor

    @Before
    fun setUp() {
        // Only create() is run: the activity is not started or resumed, so tests that depend on
        // window focus or a laid-out window call controller.visible() first.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
    }

    /** The next activity started for a result with this request code (earlier starts are skipped). */
    private fun startedFor(requestCode: Int): Intent {
        // Each pass consumes one queued start-for-result, so intents with other request codes are
        // dropped and no later call can find them.
        while (true) {
            val next = shadowOf(activity).nextStartedActivityForResult ?: error("nothing started for $requestCode")
            if (next.requestCode == requestCode) return next.intent
        }
    }

    /**
     * The store the consent flag is written to and read from in these tests; its keys carry the
     * flutter. prefix, as in flutter.privacy_accepted.
     */
    private fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Waits for the one call the app sends to Dart on [channel] and answers it. */
    private fun sentOnce(channel: String): DartExecutor.Message {
        waitFor { dart.sent(channel).isNotEmpty() }
        // single() fails the test if more than one call on the channel has arrived by then, so
        // this suits only channels that send exactly one message in the test.
        return dart.sent(channel).single()
    }

    /** A feedback reply pushed to owner u1. */
    private val feedbackReply = mapOf("type" to "feedback_reply", "packageName" to "com.solriza.planitearth", "ideaId" to "idea7",
        "messageId" to "m1", "ownerId" to "u1", "alert" to "You have a reply")

    // --- NativeMethodHandler channels ---

    @Test
    fun lensInfoReportsTheBackCameraFieldOfViewAnd35mmFocalLength() {
        // Worked numbers: a 4 mm lens on a sensor 6 mm wide gives 4 × 36 / 6 = 24 mm in 35 mm
        // terms. The horizontal field is 2 × atan(6 / (2 × 4)), about 73.7 degrees, and the area
        // is 6 × 4.5 = 27 square mm.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Capability 0 on its own marks an ordinary camera, not a logical multi-camera, so it is
        // listed as itself.
        shadowOf(chars).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6f, 4.5f))
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        val rows = dart.call("planitlive/camera_lens_info", "getLensInfo").value as List<*>
        val row = rows.single() as Map<*, *>
        assertEquals("0", row["cameraId"])
        assertEquals(24.0, row["focalLength35"] as Double, 1e-6)
        // The main lens is this same camera, so its 35 mm focal length repeats.
        assertEquals(24.0, row["mainFocalLength35"] as Double, 1e-6)
        assertEquals(2 * Math.toDegrees(Math.atan(6.0 / 8.0)), row["horizontalFov"] as Double, 1e-6)
        assertEquals(27.0, row["sensorArea"] as Double, 1e-6)
    }

    @Test
    fun aLogicalRearCameraIsListedAsItsPhysicalLenses() {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        fun camera(id: String, facing: Int, focal: Float?, width: Float, caps: IntArray = intArrayOf(0)) {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(chars).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps)
            focal?.let { shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(it)) }
            shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(width, 4f))
            // Physical ids are set only when more than one capability is given, so just the
            // logical camera 0 names 4 and 5 as its members, as NUL-terminated ids.
            if (caps.size > 1) shadowOf(chars).set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, "4\u00005\u0000".toByteArray())
            cameras.addCamera(id, chars)
        }
        camera("0", CameraCharacteristics.LENS_FACING_BACK, 4f, 6f,
            intArrayOf(0, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA))
        // The member lenses face EXTERNAL, not back; the rows show they are listed through camera
        // 0's member ids.
        camera("4", CameraCharacteristics.LENS_FACING_EXTERNAL, 2f, 6f)
        camera("5", CameraCharacteristics.LENS_FACING_EXTERNAL, 9f, 4.5f)
        val rows = dart.call("planitlive/camera_lens_info", "getLensInfo").value as List<*>
        // Camera 0 is replaced by its members: 4 at 2 × 36 / 6 = 12 mm and 5 at 9 × 36 / 4.5 = 72
        // mm. Both report the logical camera's 4 × 36 / 6 = 24 mm as mainFocalLength35.
        assertEquals(listOf("4", "5"), rows.map { (it as Map<*, *>)["cameraId"] })
        assertEquals(listOf(24.0, 24.0), rows.map { (it as Map<*, *>)["mainFocalLength35"] })
    }

    @Test
    fun pickTreeAnswersTheChosenFolderAndRefusesASecondPicker() {
        // Reply collects the asynchronous answer; the call stays open until the picker's result is
        // delivered.
        val reply = Reply()
        dart.invokeMethod("planit/pro_import", "pickTree", mapOf("initialPackage" to "com.example.pro"), reply)
        // 23057 is the tree picker's request code; receiveResult below must pass back this same
        // intent for the answer to reach the pending call.
        val picker = startedFor(23057)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // While the first picker is open, a second pickTree is refused with busy at once, even
        // without an initialPackage.
        assertEquals("busy", dart.call("planit/pro_import", "pickTree", emptyMap<String, Any>()).code)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Astro")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        waitFor { reply.done }
        // The label is the last segment of the document id primary:DCIM/Astro.
        assertEquals(mapOf("uri" to tree.toString(), "documentId" to "primary:DCIM/Astro", "label" to "Astro"), reply.value)
    }

    @Test
    fun proImportListsTheTreeAndReadsADocumentByHandle() {
        // Shared storage as the start plays it: a folder with a file and a subfolder.
        Robolectric.buildContentProvider(StartApp.SharedDocuments::class.java)
            .create(ProviderInfo().apply { authority = "com.android.externalstorage.documents" })
        // The document id primary:ProImport is expected to map to
        // target/start-documents/ProImport, the folder written here.
        File("target/start-documents/ProImport/sub").mkdirs()
        File("target/start-documents/ProImport/plan.pft").writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:ProImport").toString()
        // An empty path lists the tree's root folder.
        val listing = dart.call("planit/pro_import", "list", mapOf("tree" to tree, "path" to "")).value
        assertEquals(listOf(mapOf("name" to "plan.pft", "isDirectory" to false, "size" to 5L),
            mapOf("name" to "sub", "isDirectory" to true, "size" to 0L)), listing)
        val opened = dart.call("planit/pro_import", "openDocument", mapOf("tree" to tree, "path" to "plan.pft")).value as Map<*, *>
        assertEquals(5L, opened["length"])
        val handle = opened["handle"]
        // Offset 3 with count 10 on a 5-byte file gives only the two bytes left, 4 and 5, rather
        // than an error.
        val bytes = dart.call("planit/pro_import", "read", mapOf("handle" to handle, "offset" to 3, "count" to 10)).value as ByteArray
        assertTrue(bytes.contentEquals(byteArrayOf(4, 5)))
        assertEquals(true, dart.call("planit/pro_import", "closeDocument", mapOf("handle" to handle)).value)
        // Once closeDocument has answered true the handle is gone, and reads on it fail with
        // closed.
        assertEquals("closed", dart.call("planit/pro_import", "read", mapOf("handle" to handle, "offset" to 0, "count" to 1)).code)
    }

    @Test
    fun pickPhotoReturnsThePickedBytes() {
        // The file is handed back as a file: URI, and the answer is its raw bytes, not a path.
        val file = File(app.cacheDir, "moon.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val reply = Reply()
        dart.invokeMethod("planit/photo_pick", "pickPhoto", null, reply)
        val picker = startedFor(23073)
        assertEquals(Intent.ACTION_PICK, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { reply.done }
        assertTrue((reply.value as ByteArray).contentEquals(byteArrayOf(1, 2, 3, 4)))
    }

    @Test
    fun keptSharedTextIsConsumedOnceAndLaterOnesGoStraightToDart() {
        // pendingIncoming stands for an intent kept from launch; the stored text has its leading
        // and trailing spaces trimmed.
        activity.pendingIncoming = activity.parseIncomingIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  M31 tonight  "))
        val first = dart.call("planit/external_file", "consumeInitialFile")
        assertEquals(mapOf("kind" to "shared_text", "text" to "M31 tonight"), first.value)
        // The kept value is handed out once; the second consume gets null.
        assertNull(dart.call("planit/external_file", "consumeInitialFile").value)
        // After that, a later share through onNewIntent is pushed to Dart with externalFileOpened
        // instead of being kept.
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Orion"))
        val sent = sentOnce("planit/external_file")
        assertEquals("externalFileOpened", sent.method)
        assertEquals(mapOf("kind" to "shared_text", "text" to "Orion"), sent.arguments)
    }

    @Test
    fun incomingIntentsAreSerFilesOnlyByNamePathOrType() {
        // The .SER extension matches in upper case too, and mimeType is reported empty when the
        // intent carries none.
        val byName = activity.parseIncomingIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://files/doc/Flight.SER")))
        assertEquals(mapOf("kind" to "ser", "uri" to "content://files/doc/Flight.SER", "name" to "Flight.SER", "mimeType" to ""), byName)
        // With no extension, the application/x-ser type alone marks the file, and the name falls
        // back to the last path segment, 42.
        val byType = activity.parseIncomingIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/doc/42"), "application/x-ser"))
        assertEquals("42", byType!!["name"])
        // A text file without the SER type is not taken.
        assertNull(activity.parseIncomingIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://files/doc/notes.txt"))))
        // Whitespace-only text trims to nothing and yields null, as does text sent together with a
        // stream.
        assertNull(activity.parseIncomingIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "   ")))
        assertNull(activity.parseIncomingIntent(
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://a/b"))))
    }

    @Test
    fun readUriGivesTextAndKmzBytes() {
        val text = File(app.cacheDir, "plan.txt").apply { writeText("Jupiter 21:40") }
        val kmz = File(app.cacheDir, "trip.kmz").apply { writeBytes(byteArrayOf(80, 75, 3, 4)) }
        // readTextUri answers the file's content as a string.
        assertEquals("Jupiter 21:40", dart.call("planit/external_file", "readTextUri", mapOf("uri" to Uri.fromFile(text).toString())).value)
        // readUri answers the bytes unchanged, together with the KMZ MIME type for the .kmz file.
        val spatial = dart.call("planit/external_file", "readUri", mapOf("uri" to Uri.fromFile(kmz).toString())).value as Map<*, *>
        assertTrue((spatial["bytes"] as ByteArray).contentEquals(byteArrayOf(80, 75, 3, 4)))
        assertEquals("application/vnd.google-earth.kmz", spatial["mimeType"])
    }

    @Test
    fun isAppInstalledChecksThePackageManager() {
        // The app's own package is installed, so it counts; an unknown package does not.
        assertEquals(true, dart.call("planit/map_nav", "isAppInstalled", mapOf("package" to app.packageName)).value)
        assertEquals(false, dart.call("planit/map_nav", "isAppInstalled", mapOf("package" to "com.example.nomaps")).value)
    }

    @Test
    fun calendarEventOpensAChooserOnlyWhenACalendarAppResolves() {
        val event = mapOf("title" to "Eclipse", "start" to 1000L, "end" to 2000L, "chooserTitle" to "Add")
        // No activity handles ACTION_INSERT on the events URI yet, so nothing is launched and the
        // answer is false.
        assertEquals(false, dart.call("planit/calendar_add", "insertEventWithChooser", event).value)
        resolves(Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), "com.example.cal")
        assertEquals(true, dart.call("planit/calendar_add", "insertEventWithChooser", event).value)
        // The chooser wraps the insert intent, whose extras carry the title and start time from
        // the call.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val insert = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Eclipse", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun visibleDataDirectoryIsTheAppsMediaFolder() {
        val path = dart.call("planit/storage_paths", "visibleDataDirectory").value as String
        // The path ends in Android/media followed by the package name; what comes before depends
        // on the storage root.
        assertTrue(path, path.endsWith("/Android/media/com.solriza.planitearth"))
    }

    @Test
    fun playServicesCountOnlyWhenInstalledAndEnabled() {
        // Until the gms package is installed and enabled, Play services count as absent.
        assertEquals(false, dart.call("planit/gms", "isAvailable").value)
        install("com.google.android.gms")
        assertEquals(true, dart.call("planit/gms", "isAvailable").value)
    }

    @Test
    fun hardwareIdIsHandedOutOnlyAfterConsent() {
        // ANDROID_ID is set before consent, yet the value is withheld until
        // flutter.privacy_accepted is true.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5eed0ddba11")
        assertEquals("", dart.call("planit/device_info", "hardwareId").value)
        prefs().edit().putBoolean("flutter.privacy_accepted", true).commit()
        assertEquals("5eed0ddba11", dart.call("planit/device_info", "hardwareId").value)
        // The tag uses an underscore, pt_BR, and ends up as pt-BR both as the JVM default locale
        // and in the activity's resource configuration.
        dart.call("planit/device_info", "setNativeLocale", mapOf("tag" to "pt_BR"))
        assertEquals(Locale.forLanguageTag("pt-BR"), Locale.getDefault())
        assertEquals(Locale.forLanguageTag("pt-BR"), activity.resources.configuration.locales[0])
    }

    @Test
    fun integritySnapshotReportsTheGatesFindings() {
        // In this environment the gate blocks the run. The values come back as strings:
        // tamperBlocked is the text true, and the flags are one comma-separated string in a fixed
        // order.
        val snapshot = dart.call("planit/app_integrity", "snapshot").value as Map<*, *>
        assertEquals("com.solriza.planitearth", snapshot["packageName"])
        assertEquals("true", snapshot["tamperBlocked"])
        assertEquals("app_class,sig_file_none,version_name,version_code", snapshot["tamperFlags"])
        // showPirateWarning opens PirateWarningActivity without the force extra;
        // showInvalidVersionUpdate opens it with that extra set to true.
        dart.call("planit/app_integrity", "showPirateWarning")
        // The started-activity queue is drained until a match turns up, so other starts queued
        // before it do not matter.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == PirateWarningActivity::class.java.name && !it.hasExtra("planit.force_official_update") })
        dart.call("planit/app_integrity", "showInvalidVersionUpdate")
        val warning = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == PirateWarningActivity::class.java.name && it.hasExtra("planit.force_official_update") }
        assertTrue(warning.getBooleanExtra("planit.force_official_update", false))
    }

    @Test
    fun forcedExitAnswersDartBeforeTheProcessEnds() {
        val reply = Reply()
        // The reply is already done right after the call, before the main looper runs, so Dart has
        // its answer before the exit is attempted.
        dart.invokeMethod("planit/app_integrity", "forceExitForBuildPolicy", null, reply)
        assertTrue(reply.done)
        // Idling the main looper runs the posted exit, which the security manager from
        // refuseProcessExit turns into a SecurityException naming the status.
        val exit = runCatching { shadowOf(Looper.getMainLooper()).idle() }.exceptionOrNull()
        assertEquals("exit(0) refused in tests", exit?.message)
    }

    @Test
    fun appLocaleIsWrittenToTheLocaleManager() {
        dart.call("planit/app_locale", "setAppLocale", mapOf("tag" to "de"))
        // The tag becomes the application locales of the platform LocaleManager.
        assertEquals(LocaleList.forLanguageTags("de"), app.getSystemService(LocaleManager::class.java).applicationLocales)
    }

    @Test
    fun screenRecordingAsksForCaptureOnceAndStopAnswersWithoutARecording() {
        val reply = Reply()
        // 7401 is the screen-capture request; while it is pending, a second startRecording answers
        // false at once.
        dart.invokeMethod("planitlive/ar_capture", "startRecording", null, reply)
        val capture = startedFor(7401)
        assertEquals(false, dart.call("planitlive/ar_capture", "startRecording").value)
        // A cancelled capture request answers the first call with false.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null)
        assertEquals(false, reply.value)
        val stop = Reply()
        dart.invokeMethod("planitlive/ar_capture", "stopRecording", null, stop)
        // With nothing recording, stopRecording still sends STOP_RECORD to the service, and its
        // reply waits until that service has run the command.
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals("com.solriza.planitearth.STOP_RECORD", stopIntent.action)
        Robolectric.buildService(ScreenRecordService::class.java, stopIntent).create().startCommand(0, 1)
        waitFor { stop.done }
        // stop answers null once the service ran; saving an empty image answers false.
        assertNull(stop.value)
        assertEquals(false, dart.call("planitlive/ar_capture", "saveImage", mapOf("bytes" to ByteArray(0))).value)
    }

    @Test
    fun trackRecordingRunsAForegroundServiceNamingTheActivity() {
        // The service starts with LOCATION_RECORD_START, and running its command puts up a
        // foreground notice whose text names the activity passed in, hike.
        assertEquals(true, dart.call("planit/track_record", "start", mapOf("activity" to "hike")).value)
        val started = shadowOf(app).nextStartedService
        assertEquals("com.solriza.planitearth.LOCATION_RECORD_START", started.action)
        val service = Robolectric.buildService(LocationRecordService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("PlanIt Earth is following your hike", notification.extras.getString("android.text"))
        assertEquals("planit_track_recording", notification.channelId)
        // Background location counts only once that permission itself is granted.
        assertEquals(false, dart.call("planit/track_record", "hasBackgroundPermission").value)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(true, dart.call("planit/track_record", "hasBackgroundPermission").value)
    }

    @Test
    fun backgroundPermissionIsAnsweredFromTheActivitysPermissionResult() {
        // Fine location is granted, and the reply stays open until a permission result with
        // request code 8801 arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val reply = Reply()
        dart.invokeMethod("planit/track_record", "requestBackgroundPermission", null, reply)
        assertFalse(reply.done)
        // Empty grant results count as refused, so the reply is false.
        activity.onRequestPermissionsResult(8801, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf())
        assertEquals(false, reply.value)
    }

    @Test
    fun airplaneAlertServiceReportsItsStartToDart() {
        // The title goes into the service's foreground notification; once the service runs, it
        // reports started on the same channel.
        assertEquals(true, dart.call("planit/airplane_alert", "start", mapOf("title" to "ISS", "text" to "Overhead")).value)
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AirplaneAlertService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("ISS", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        val event = sentOnce("planit/airplane_alert")
        assertEquals("event", event.method)
        assertEquals("started", (event.arguments as Map<*, *>)["event"])
    }

    @Test
    fun eclipseReminderKeepsAForegroundNotice() {
        assertEquals(true, dart.call("planit/eclipse_reminder", "start", mapOf("title" to "C2 in 5 min")).value)
        val service = Robolectric.buildService(EclipseReminderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals("C2 in 5 min", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // stop starts the service again with ECLIPSE_REMINDER_STOP instead of stopping it
        // directly.
        assertEquals(true, dart.call("planit/eclipse_reminder", "stop").value)
        assertEquals("com.solriza.planitearth.ECLIPSE_REMINDER_STOP", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun mountTrackingHoldsAWakeLockUntilStopped() {
        assertEquals(true, dart.call("planit/mount_tracking", "start", emptyMap<String, Any>()).value)
        val controller = Robolectric.buildService(MountTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("Mount tracking active", shadowOf(controller.get()).lastForegroundNotification.extras.getString("android.title"))
        // The latest wake lock is held while the service runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(true, dart.call("planit/mount_tracking", "stop").value)
        // stop goes through stopService, unlike the eclipse reminder's action intent, and the lock
        // is released only when the service is destroyed.
        assertEquals(MountTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun pickCsvAnswersTheFilesText() {
        val csv = File(app.cacheDir, "targets.csv").apply { writeText("name,ra\nM42,5.58\n") }
        val reply = Reply()
        dart.invokeMethod("planitlive/file_import", "pickCsv", null, reply)
        // 7402 is the CSV picker's code; a second pickCsv while one is pending answers null.
        val picker = startedFor(7402)
        assertNull(dart.call("planitlive/file_import", "pickCsv").value)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        // The reply is the file's text exactly, newlines included.
        assertEquals("name,ra\nM42,5.58\n", reply.value)
    }

    @Test
    fun cropSquareCutsTheCentreOfAnAppPhotoAndRefusesOtherFiles() {
        // Photos are accepted from app_flutter under the data dir. A 40 × 20 image is cut to its
        // centre 20 × 20 square and written beside it as sun_square.jpg.
        val dir = File(app.dataDir, "app_flutter").apply { mkdirs() }
        val photo = File(dir, "sun.jpg")
        photo.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val reply = dart.call("solriza/seestar_media", "cropSquare", mapOf("path" to photo.path, "mimeType" to "image/jpeg"))
        assertEquals(File(dir, "sun_square.jpg").path, reply.value)
        val square = BitmapFactory.decodeFile(reply.value as String)
        assertEquals(20, square.width)
        assertEquals(20, square.height)
        // The same bytes in the cache dir are refused with SQUARE_CROP_FAILED, so the check is on
        // the location, not the content.
        val outside = File(app.cacheDir, "x.jpg").apply { writeBytes(photo.readBytes()) }
        assertEquals("SQUARE_CROP_FAILED", dart.call("solriza/seestar_media", "cropSquare", mapOf("path" to outside.path)).code)
    }

    @Test
    fun saveFileExportsOnlyTheAppsOwnFiles() {
        // Two levels above filesDir lies outside the app's own data folder, so the export is
        // refused with this exact message.
        val foreign = File(app.filesDir.parentFile!!.parentFile, "elsewhere.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        val refused = dart.call("solriza/seestar_media", "saveFile", mapOf("path" to foreign.path, "name" to "a.jpg", "mimeType" to "image/jpeg"))
        assertEquals("MEDIA_EXPORT_FAILED", refused.code)
        assertEquals("Source must be an app-owned downloaded file", refused.message)
    }

    // --- MainActivity's own jobs ---

    @Test
    fun shutterKeysSendFocusOnPressAndCaptureOnRelease() {
        // The window must be visible and focused for the keys to be handled.
        controller.visible().windowFocusChanged(true)
        dart.call("planit/camera_shutter_keys", "setTarget", mapOf("target" to 7))
        dart.call("planit/camera_shutter_keys", "setFocusKeyEnabled", mapOf("enabled" to true))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS)))
        // With the focus key enabled, pressing it sends focus. Volume down is consumed on press
        // and sends capture only on release, so exactly two messages arrive, in this order.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals(
            listOf(mapOf("target" to 7, "action" to "focus"), mapOf("target" to 7, "action" to "capture")),
            dart.sent("planit/camera_shutter_keys").map { it.arguments },
        )
    }

    @Test
    fun aKeyReleasedAfterTheTargetChangedCapturesNothing() {
        controller.visible().windowFocusChanged(true)
        dart.call("planit/camera_shutter_keys", "setTarget", mapOf("target" to 1))
        // The press is recorded under target 1. Because the target changes before release, the
        // release is consumed but sends no capture to either target.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        dart.call("planit/camera_shutter_keys", "setTarget", mapOf("target" to 2))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA)))
        assertTrue(dart.sent("planit/camera_shutter_keys").isEmpty())
    }

    @Test
    fun aKeyHeldWhileTheWindowLostFocusCapturesNothing() {
        controller.visible().windowFocusChanged(true)
        dart.call("planit/camera_shutter_keys", "setTarget", mapOf("target" to 1))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)))
        // Losing and regaining window focus between press and release drops the held press, so no
        // capture is sent.
        controller.windowFocusChanged(false).windowFocusChanged(true)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA))
        assertTrue(dart.sent("planit/camera_shutter_keys").isEmpty())
    }

    // --- push ---

    @Test
    fun pushStateReportsAStableInstallationIdentity() {
        // Without a push transport, available is false, yet an installation id of 32 lowercase hex
        // digits already exists, and the device secret is the same on the next call.
        val first = dart.call("planit/feedback_push", "state").value as Map<*, *>
        assertEquals(false, first["available"])
        assertTrue((first["installationId"] as String).matches(Regex("[a-f0-9]{32}")))
        val again = dart.call("planit/feedback_push", "state").value as Map<*, *>
        assertEquals(first["deviceSecret"], again["deviceSecret"])
    }

    @Test
    fun aReceivedMessageForTheOwnerIsShownOnceAndItsTapReachesDart() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Notifications are enabled for owner u1, matching the payload's ownerId. With ready
        // false, the message becomes a system notification instead of going to Dart.
        app.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true).putString("ownerId", "u1").commit()
        RemoteNotifications.ready = false
        val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(feedbackReply))
        // The same message twice, same messageId m1, still leaves a single notification.
        service.onMessageReceived(RemoteMessage(feedbackReply))
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications
        assertEquals(1, shown.size)
        val tap = shadowOf(shown.single().notification.contentIntent).savedIntent
        // The notification's content intent is fed back as a new intent, and Dart gets
        // notificationTap with the idea id as targetId.
        controller.newIntent(tap)
        val sent = sentOnce("planit/feedback_push")
        assertEquals("notificationTap", sent.method)
        assertEquals("idea7", (sent.arguments as Map<*, *>)["targetId"])
    }

    @Test
    fun remoteMessagesOfAnotherPackageOrWithBadIdsAreDropped() {
        val good = JSONObject(mapOf("type" to "model_approved", "packageName" to "com.solriza.planitearth", "markerId" to "mk1",
            "modelId" to "md1", "messageId" to "m", "ownerId" to "o"))
        // For model_approved, the targetId is the markerId.
        assertEquals("mk1", RemoteNotifications.parseRemoteMessage(good)!!["targetId"])
        // Another packageName, a missing modelId, or an app_update message with these ids each
        // give null.
        assertNull(RemoteNotifications.parseRemoteMessage(JSONObject(good.toString()).put("packageName", "com.other")))
        assertNull(RemoteNotifications.parseRemoteMessage(JSONObject(good.toString()).apply { remove("modelId") }))
        assertNull(RemoteNotifications.parseRemoteMessage(JSONObject(mapOf("type" to "app_update", "packageName" to "com.solriza.planitearth",
            "releaseId" to "ABC", "messageId" to "m", "ownerId" to "o"))))
    }

    @Test
    fun enablingPushWaitsForTheNotificationPermissionAndThenReportsTheToken() {
        // With no push transport the status comes at once, without asking for the permission.
        assertEquals(false, (dart.call("planit/feedback_push", "enable").value as Map<*, *>)["available"])
        // Installing gms makes fcm the transport. enable then waits for the notification
        // permission, and a second enable meanwhile is refused with BUSY.
        install("com.google.android.gms")
        val reply = Reply()
        dart.invokeMethod("planit/feedback_push", "enable", null, reply)
        assertFalse(reply.done)
        assertEquals("BUSY", dart.call("planit/feedback_push", "enable").code)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 8842 is the notification-permission request. Granting it answers authorized with fcm,
        // and the same token also goes to Dart in a token call.
        activity.onRequestPermissionsResult(8842, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        val status = reply.value as Map<*, *>
        assertEquals(true, status["authorized"])
        assertEquals("fcm", status["transport"])
        val token = sentOnce("planit/feedback_push")
        assertEquals("token", token.method)
        assertEquals(status["token"], (token.arguments as Map<*, *>)["token"])
    }

    // --- screens and widget ---

    @Test
    fun privacyConsentEnablesAcceptOnceThePolicyShowsAndStoresTheConsent() {
        // The accept button stays disabled until the policy has shown, which the test waits for
        // with a longer limit.
        val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java).create().get()
        val accept = consent.findViewById<Button>(R.id.accept_button)
        assertFalse(accept.isEnabled)
        waitFor(10000) { accept.isEnabled }
        assertTrue(accept.isEnabled)
        // Accepting stores flutter.privacy_accepted, the flag hardwareId checks, and moves on to
        // MainActivity.
        accept.performClick()
        assertTrue(prefs().getBoolean("flutter.privacy_accepted", false))
        assertEquals(MainActivity::class.java.name, shadowOf(consent).nextStartedActivity.component!!.className)
    }

    @Test
    fun pirateWarningOffersTheOfficialUpdateWhenAsked() {
        Robolectric.buildActivity(PirateWarningActivity::class.java,
            Intent(app, PirateWarningActivity::class.java).putExtra("planit.force_official_update", true)).create()
        // With force_official_update, the dialog shows the official-update title and cannot be
        // cancelled.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.pirate_warning_official_update_title), shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun mainlandBuildDialogToastsWhenTheDownloadCannotBeLookedUp() {
        Robolectric.buildActivity(MainlandBuildRequiredActivity::class.java).create()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // In this environment the download lookup fails, and the failure shows as the
        // map_full_download_check_failed toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(15000) { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.map_full_download_check_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun plansWidgetDrawsTheStoredPlansAndWakesForTheNextCountdownChange() {
        // now is read once so the plan times and the expected alarm share one base; the 1000 ms
        // tolerance covers the time spent drawing the widget.
        val now = System.currentTimeMillis()
        val today = ExposureCalculator.dayKey(now)
        val plans = JSONArray()
            .put(JSONObject(mapOf("sid" to "a1", "time" to now + 90 * 60_000L, "date" to today, "name" to "Moonrise", "summary" to "21:30", "rating" to 2)))
            .put(JSONObject(mapOf("sid" to "b2", "time" to now + 3 * 3_600_000L, "date" to today, "name" to "Milky Way", "summary" to "23:00", "reminder" to true)))
        // The widget reads planitearth_widget_plans from HomeWidgetPreferences: a labels object
        // plus a plans array of sid, time, date, name and summary.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putString("planitearth_widget_plans", JSONObject().put("labels", JSONObject(mapOf("title" to "Plans"))).put("plans", plans).toString())
            .commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(PlansWidgetProvider::class.java, R.layout.widget_plans)
        val view = widgets.getViewFor(id)
        // Header, the "Today" label and two plan rows.
        val shown = PlansWidgetProvider.slotViewIds.count { view.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(4, shown)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        // 90 minutes ahead the countdown steps every five minutes, so the widget wakes 5 min + 0.5 s later.
        assertTrue(Math.abs(alarm!!.triggerAtMs - (now + 300_500L)) < 1000)
    }

    // --- rules the jobs rest on ---

    private fun plan(sid: String, day: String) = PlanItem(sid, 0L, day, sid, "", "", 0, false)

    @Test
    fun widgetCountdownsFollowTheLabelTemplates() {
        // Only the in label is given; %t in it is replaced by the duration, and the other texts
        // keep their English defaults.
        val schedule = ExposureCalculator.parseSchedule(JSONObject().put("labels", JSONObject(mapOf("in" to "dans %t"))))
        // 59_999 ms is just under a minute and reads as now.
        assertEquals("now", schedule.formatRelative(59_999, 0))
        assertEquals("dans 45m", schedule.formatRelative(45 * 60_000L, 0))
        // 150 minutes splits into 2 hours and 30 minutes. 50 hours, which is 2 days 2 hours, shows
        // only the 2 days.
        assertEquals("dans 2h 30m", schedule.formatRelative(150 * 60_000L, 0))
        // Days use their own template, without the "in" one.
        assertEquals("in 2d", schedule.formatRelative(50 * 3_600_000L, 0))
    }

    @Test
    fun widgetPageTakesPlansWhileTheirRowsAndDayLabelsFit() {
        val plans = listOf(plan("a", "2026-01-01"), plan("b", "2026-01-01"), plan("c", "2026-01-02"), plan("d", "2026-01-02"))
        // Header 10, a day label 20 and a plan row 30: a, b (60 + 30), then c needs 20 + 30 more.
        val page = CardTextRenderer.fitItemsToWidth(10f, plans, 30f, 20f, 140f, emptyList())
        // d would need one more 30-unit row, 170 in all against 140, so the page stops after c.
        assertEquals(listOf("a", "b", "c"), page.map { it.sid })
        // No more than 20 rows in all, day labels included.
        val many = (1..30).map { plan("p$it", "2026-01-01") }
        // With every size 1 against a width of 1000, only the row limit stops the page, and 18
        // plans fit.
        assertEquals(18, CardTextRenderer.fitItemsToWidth(0f, many, 1f, 1f, 1000f, emptyList()).size)
    }

    @Test
    fun proImportPathsResolveInsideThePickedTree() {
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/media/x")
        // An empty path gives the tree's own document id. Slashes at either end are dropped, and
        // the rest is appended after a slash.
        assertEquals("primary:Android/media/x", DocumentTreeHelper.resolveTreePath(tree, ""))
        assertEquals("primary:Android/media/x/PFT/plans", DocumentTreeHelper.resolveTreePath(tree, "/PFT/plans/"))
    }

    @Test
    fun photoPickWithoutAPickerAppFailsAndFreesTheSlot() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // checkActivities(true) makes starting an activity with no resolver fail, so the picker
        // answers NO_PICKER and clears pendingResult for the next call.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val picker = PhotoPicker(activity)
        val first = Reply()
        picker.pickPhoto(23073, first)
        assertEquals("NO_PICKER", first.code)
        assertNull(picker.pendingResult)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        // With the check off, this pick stays pending, so the next one is refused with BUSY.
        picker.pickPhoto(23074, Reply())
        val second = Reply()
        picker.pickPhoto(23074, second)
        assertEquals("BUSY", second.code)
    }

    // --- jobs of the channels above that the tests before did not reach ---

    @Test
    fun installedEditionsListsOnlyTheInstalledOnesWithTheirLabels() {
        // This is the only package installed among those asked about; its non-localized label is
        // the label answered.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.photographertoolsall"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.photographertoolsall"; nonLocalizedLabel = "PFT All" }
        })
        assertEquals(listOf(mapOf("package" to "com.example.photographertoolsall", "label" to "PFT All")),
            dart.call("planit/pro_import", "installedEditions").value)
    }

    @Test
    fun pickFileOpensTheDocumentPickerForAnyType() {
        dart.invokeMethod("planit/photo_pick", "pickFile", null, Reply())
        val picker = startedFor(23074)
        // pickFile uses OPEN_DOCUMENT under 23074 and leaves out EXTRA_MIME_TYPES, so any type can
        // be chosen.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test
    fun readRangeReadsTheAskedSliceAndFailsWithoutAUri() {
        val file = File(app.cacheDir, "flight.ser").apply { writeBytes(ByteArray(10) { it.toByte() }) }
        // Offset 7 with length 5 on a 10-byte file reads only to the end: bytes 7, 8 and 9.
        val slice = dart.call("planit/external_file", "readRange", mapOf("uri" to Uri.fromFile(file).toString(), "offset" to 7, "length" to 5))
        assertTrue((slice.value as ByteArray).contentEquals(byteArrayOf(7, 8, 9)))
        // With no uri argument, the call fails with read_failed.
        assertEquals("read_failed", dart.call("planit/external_file", "readRange", mapOf("offset" to 0)).code)
    }

    @Test
    fun launchMapIntentOpensTheUriInThePackageOrFallsBackToTheApp() {
        val geo = mapOf("uri" to "geo:0,0?q=M42", "package" to "com.example.maps", "freshTask" to true)
        // freshTask sets both NEW_TASK and CLEAR_TASK, and the intent is aimed at the given
        // package.
        assertEquals(true, dart.call("planit/map_nav", "launchMapIntent", geo).value)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.example.maps", view.`package`)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, view.flags)
        // Nothing opens the URI: the named app is launched instead, if it has a launcher.
        shadowOf(app).checkActivities(true)
        // With nothing resolving the geo URI and no launcher for the package, the answer is false.
        assertEquals(false, dart.call("planit/map_nav", "launchMapIntent", geo).value)
        val launcher = ComponentName("com.example.maps", "com.example.maps.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Once the package has a MAIN/LAUNCHER activity, that activity is started instead of the
        // URI.
        assertEquals(true, dart.call("planit/map_nav", "launchMapIntent", geo).value)
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        // An empty uri answers false.
        assertEquals(false, dart.call("planit/map_nav", "launchMapIntent", mapOf("uri" to "")).value)
    }

    @Test
    fun mapAvailabilityNeedsNoPromptWhileTheMainlandSdkLoads() {
        // With the manufacturer set to HUAWEI and no gms, the mainland map SDK counts as available
        // and no prompt is handled natively, so no mainland build is required.
        ShadowBuild.setManufacturer("HUAWEI")
        assertEquals(true, dart.call("planit/gms", "isAmapAvailable").value)
        assertEquals(mapOf("gmsAvailable" to false, "mainlandMapSdkAvailable" to true, "huaweiDevice" to true, "promptHandledNatively" to false),
            dart.call("planit/gms", "getMapAvailability").value)
        assertFalse(MainActivity.mainlandBuildRequired)
    }

    @Test
    fun deviceNamesFollowMarketingAndUserNamesAndAutoRotateIsRead() {
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel(" X1 ")
        // The model is trimmed of surrounding spaces.
        assertEquals("X1", dart.call("planit/device_info", "modelId").value)
        // Without a user-set name, the display name is the capitalized manufacturer followed by
        // the model.
        assertEquals("Acme X1", dart.call("planit/device_info", "displayName").value)
        Settings.Global.putString(app.contentResolver, "device_name", "My phone")
        // A user device_name replaces that, and a marketing name from ro.product.marketname is
        // then added in parentheses.
        assertEquals("My phone", dart.call("planit/device_info", "displayName").value)
        ShadowSystemProperties.override("ro.product.marketname", "Foo 9")
        assertEquals("My phone (Foo 9)", dart.call("planit/device_info", "displayName").value)
        // Auto-rotate follows ACCELEROMETER_ROTATION: on until it is set to 0.
        assertEquals(true, dart.call("planit/device_info", "autoRotateEnabled").value)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        assertEquals(false, dart.call("planit/device_info", "autoRotateEnabled").value)
    }

    @Test
    fun webSearchLaunchesTheTrimmedQueryWhenASearchAppResolves() {
        // No app handles ACTION_WEB_SEARCH yet, so nothing is launched.
        assertEquals(false, dart.call("planit/default_web_search", "search", mapOf("query" to "M42")).value)
        resolves(Intent(Intent.ACTION_WEB_SEARCH), "com.example.web")
        // The query is trimmed before it goes into SearchManager.QUERY.
        assertEquals(true, dart.call("planit/default_web_search", "search", mapOf("query" to " M42 ")).value)
        assertEquals("M42", shadowOf(app).nextStartedActivity.getStringExtra(SearchManager.QUERY))
        // A blank query launches nothing, even with a search app there.
        assertEquals(false, dart.call("planit/default_web_search", "search", mapOf("query" to "   ")).value)
    }

    @Test
    fun hardwareProofChecksTheChallengeAndAnswersTheKeystoresOutcome() {
        val challenge = mapOf("challengeId" to "c1", "nonce" to "n1", "installationId" to "i1", "platform" to "Android")
        // A non-map argument, or a challenge missing its nonce, is answered invalid_challenge
        // before any key store work.
        assertEquals(mapOf("status" to "invalid_challenge"), dart.call("planit/app_integrity", "hardwareProof", "no map").value)
        assertEquals(mapOf("status" to "invalid_challenge"), dart.call("planit/app_integrity", "hardwareProof", challenge - "nonce").value)
        // Robolectric has no AndroidKeyStore: the proof answers that the key store is unavailable.
        assertEquals(mapOf("status" to "unavailable", "errorType" to "KeyStoreException"),
            dart.call("planit/app_integrity", "hardwareProof", challenge).value)
    }

    @Test
    fun saveImageAddsAPublishedPictureToTheMediaStore() {
        val written = ByteArrayOutputStream()
        // Bytes written to the new MediaStore item land in written.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), written)
        assertEquals(true, dart.call("planitlive/ar_capture", "saveImage", mapOf("bytes" to byteArrayOf(1, 2), "fileName" to "ar.jpg")).value)
        assertTrue(written.toByteArray().contentEquals(byteArrayOf(1, 2)))
        val resolver = shadowOf(app.contentResolver)
        // The item is inserted with its display name and relative path, and a single update sets
        // IS_PENDING to 0.
        val insert = resolver.insertStatements.single().contentValues
        assertEquals("ar.jpg", insert.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/PlanIt Earth", insert.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun captureScreenAnswersTheWindowAsPng() {
        controller.visible()
        // The PNG has the decor view's own width and height.
        val png = dart.call("planitlive/ar_capture", "captureScreen").value as ByteArray
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(activity.window.decorView.width, image.width)
        assertEquals(activity.window.decorView.height, image.height)
    }

    @Test
    fun grantedScreenCaptureStartsTheRecorderWithEvenGeometry() {
        val reply = Reply()
        dart.invokeMethod("planitlive/ar_capture", "startRecording", null, reply)
        shadowOf(activity).receiveResult(startedFor(7401), Activity.RESULT_OK, Intent())
        val start = shadowOf(app).nextStartedService
        assertEquals("com.solriza.planitearth.START_RECORD", start.action)
        // The width handed to the recorder is even; the default of 1 would fail this check if the
        // extra were missing.
        assertEquals(0, start.getIntExtra("width", 1) % 2)
        Robolectric.buildService(ScreenRecordService::class.java, start).create().startCommand(0, 1)
        // Robolectric's projection manager hands out no projection, so the recorder cannot start.
        waitFor { reply.done }
        assertEquals(false, reply.value)
    }

    @Test
    fun stopCallsEndTheirForegroundServices() {
        // The stop action is sent even with no recording started, and the service stops itself on
        // it.
        assertEquals(true, dart.call("planit/track_record", "stop").value)
        val trackStop = shadowOf(app).nextStartedService
        assertEquals("com.solriza.planitearth.LOCATION_RECORD_STOP", trackStop.action)
        assertTrue(shadowOf(Robolectric.buildService(LocationRecordService::class.java, trackStop).create().startCommand(0, 1).get()).isStoppedBySelf)
        dart.call("planit/airplane_alert", "start", mapOf("title" to "ISS"))
        val alert = Robolectric.buildService(AirplaneAlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(true, dart.call("planit/airplane_alert", "stop").value)
        // The airplane alert's stop arrives as a second start command, id 2, on the running
        // service, which then stops itself.
        alert.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(alert.get()).isStoppedBySelf)
        alert.destroy()
        // Destroying the service sends a second event, stopped, after started.
        waitFor { dart.sent("planit/airplane_alert").size == 2 }
        assertEquals("stopped", (dart.sent("planit/airplane_alert").last().arguments as Map<*, *>)["event"])
    }

    @Test
    fun saveFileCopiesAnAppFileIntoTheMediaStore() {
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), written)
        val photo = File(app.filesDir, "sun.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val reply = Reply()
        // A name with a folder part, x/sun.jpg, is stored under its last segment, sun.jpg; the
        // reply is the content URI of the new item.
        dart.invokeMethod("solriza/seestar_media", "saveFile", mapOf("path" to photo.path, "name" to "x/sun.jpg", "mimeType" to "image/jpeg"), reply)
        waitFor { reply.done }
        assertEquals("content://media/external_primary/images/media/1", reply.value)
        assertTrue(written.toByteArray().contentEquals(byteArrayOf(1, 2, 3)))
        val insert = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("sun.jpg", insert.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/ExampleApp/Seestar", insert.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun aNewPushOwnerDropsTheOldOwnersNotificationsAndTaps() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = app.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
        // A pending tap for u1 is stored beforehand; with ready false, the message becomes a
        // notification.
        store.edit().putBoolean("enabled", true).putString("ownerId", "u1").putString("pendingTap", JSONObject(feedbackReply).toString()).commit()
        RemoteNotifications.ready = false
        Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(feedbackReply))
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertEquals(1, notifications.activeNotifications.size)
        val tap = mapOf("type" to "feedback_reply", "targetId" to "idea7", "ownerId" to "u1", "messageId" to "m1")
        // An acknowledgement with another messageId, m2, leaves the pending tap; only the matching
        // m1 removes it.
        dart.call("planit/feedback_push", "acknowledgeTap", tap + ("messageId" to "m2"))
        assertTrue(store.contains("pendingTap"))
        dart.call("planit/feedback_push", "acknowledgeTap", tap)
        assertFalse(store.contains("pendingTap"))
        // Switching the owner to u2 cancels u1's notifications and stores the new id. disable then
        // removes ownerId and sets enabled to false.
        dart.call("planit/feedback_push", "setIdentity", mapOf("ownerId" to "u2"))
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals("u2", store.getString("ownerId", null))
        dart.call("planit/feedback_push", "disable")
        assertFalse(store.contains("ownerId"))
        assertFalse(store.getBoolean("enabled", true))
    }

    @Test
    fun underHmsTheOwnerIsBoundAsAProfileAndATapComesWithTheLaunchIntent() {
        // Installing the hwid package makes HMS the transport; setIdentity then binds the owner as
        // an HmsProfile and answers at once.
        install("com.huawei.hwid")
        val store = app.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
        val profiles = com.huawei.hms.push.HmsProfile.getInstance(app).profiles
        assertTrue(dart.call("planit/feedback_push", "setIdentity", mapOf("ownerId" to "u2")).done)
        assertEquals("u2", store.getString("ownerId", null))
        assertTrue("u2" in profiles)
        store.edit().putBoolean("enabled", true).commit()
        val payload = JSONObject(feedbackReply - "alert" + ("ownerId" to "u2")).toString()
        // Under HMS, a tap arrives as the planitPush extra of the launch intent; it is sent to
        // Dart and kept as pendingTap.
        controller.newIntent(Intent().putExtra("planitPush", payload))
        assertEquals("idea7", (sentOnce("planit/feedback_push").arguments as Map<*, *>)["targetId"])
        assertEquals(payload, store.getString("pendingTap", null))
        // disable removes the profile again.
        assertTrue(dart.call("planit/feedback_push", "disable").done)
        assertFalse("u2" in profiles)
        assertEquals("", store.getString("ownerId", null))
    }

    @Test
    fun underHmsTheTokenAndForegroundMessagesGoToDart() {
        install("com.huawei.hwid")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Asking for state with enabled true under HMS sends a token message to Dart that names
        // hms as its transport.
        assertEquals("hms", (dart.call("planit/feedback_push", "state", mapOf("enabled" to true)).value as Map<*, *>)["transport"])
        waitFor { dart.sent("planit/feedback_push").isNotEmpty() }
        assertEquals("hms", (dart.sent("planit/feedback_push").single { it.method == "token" }.arguments as Map<*, *>)["transport"])
        app.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE).edit().putString("ownerId", "u1").commit()
        // With ready true, a foreground HMS message goes to Dart as a notification call and no
        // system notification is posted. ready is reset afterwards so later tests start from
        // false.
        RemoteNotifications.ready = true
        Robolectric.buildService(HmsPushService::class.java).create().get()
            .onMessageReceived(com.huawei.hms.push.RemoteMessage(JSONObject(feedbackReply).toString()))
        RemoteNotifications.ready = false
        waitFor { dart.sent("planit/feedback_push").size == 2 }
        assertEquals("idea7", (dart.sent("planit/feedback_push").single { it.method == "notification" }.arguments as Map<*, *>)["targetId"])
        assertTrue(app.getSystemService(NotificationManager::class.java).activeNotifications.isEmpty())
    }

    @Test
    fun notificationDiagnosticsReportTheChannelsAndRestrictions() {
        // state is called first so the remote channel exists and reads enabled; the local channel
        // has not been made and reads missing.
        dart.call("planit/feedback_push", "state")
        val report = dart.call("planit/feedback_push", "notificationDiagnostics").value as Map<*, *>
        assertEquals("enabled", report["remoteChannel"])
        assertEquals("missing", report["localChannel"])
        assertEquals("restricted", report["background"])
        assertEquals("clear", report["doNotDisturb"])
        // The report leaves out the transport.
        assertFalse(report.containsKey("transport"))
    }

    @Test
    fun settingsScreensOpenTheMostSpecificPage() {
        // With no known brand the answer is android; the brand set next is reported under a
        // different key.
        assertEquals("android", dart.call("planit/feedback_push", "backgroundSettingsBrand").value)
        ShadowBuild.setBrand("iQOO")
        assertEquals("vivo", dart.call("planit/feedback_push", "backgroundSettingsBrand").value)
        // Opening background settings ends on the app-details page for this package.
        assertEquals(true, dart.call("planit/feedback_push", "openBackgroundSettings").value)
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.solriza.planitearth", details.dataString)
        // state is called so the remote channel exists before its settings page is opened by
        // channel id.
        dart.call("planit/feedback_push", "state")
        dart.call("planit/feedback_push", "openNotificationSettings", mapOf("target" to "remoteChannel"))
        assertEquals("planit_replies_approvals", shadowOf(app).nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        dart.call("planit/feedback_push", "openNotificationSettings", mapOf("target" to "localChannel"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // doNotDisturb opens the sound settings.
        dart.call("planit/feedback_push", "openNotificationSettings", mapOf("target" to "doNotDisturb"))
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
