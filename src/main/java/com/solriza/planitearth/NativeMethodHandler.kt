/*
 * Answers Flutter MethodChannel calls for the Android side of the app. One NativeMethodHandler is
 * built per channel, and onMethodCall switches on its channelIndex to pick a group of methods,
 * handled inline or by a private handleX method; any index outside 0..18 falls through to file
 * save and square crop. Every branch works against the given MainActivity and shares state with
 * it: Result objects parked in its pending fields, its lazily created helpers, and the
 * document-tree helper's table of open handles. Slow or waiting work is handed the Result, through
 * a new Thread, a HandlerThread, a helper, a service callback or an activity launch. The remaining
 * branches answer before they return.
 */
package com.solriza.planitearth

import app.bridge.PluginTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.app.LocaleManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.LocaleList
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.PixelCopy
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.system.exitProcess

/**
 * One instance serves exactly one channel. channelIndex is fixed at construction and decides which
 * set of method names this handler accepts. The same method name, such as "snapshot", "start" or
 * "stop", therefore means different things on different channels. Names not known to the selected
 * channel are answered with notImplemented.
 */
class NativeMethodHandler(
    private val activity: MainActivity,
    private val channelIndex: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * Serves channel 8. Each branch here answers its Result synchronously, exactly once, on the
     * calling thread.
     */
    private fun handleDeviceInfo(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "hardwareId" -> {
                // The hardware id is only handed out after the privacy notice was accepted.
                val accepted = activity.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE
                ).getBoolean("flutter.privacy_accepted", false)
                // The lazy value is read only when the privacy flag is true, so it is never
                // computed before acceptance. Otherwise the caller gets an empty string rather
                // than an error.
                result.success(if (accepted) activity.mapboxPigeonLazy.value else "")
            }

            "modelId" -> result.success(Build.MODEL?.trim().orEmpty())

            "autoRotateEnabled" -> {
                // accelerometer_rotation is 1 while auto-rotate is ON (0 = locked).
                val enabled = try {
                    // The default of 1 applies when the setting is missing, so a device without
                    // the key reports auto-rotate as on. A value of 0 is the only way to get
                    // false.
                    Settings.System.getInt(
                        activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1
                    ) == 1
                } catch (_: Exception) {
                    // If the setting can't be read, don't claim locked state.
                    true
                }
                // Example: a setting of 0 sends false, a setting of 1 sends true, and a read that
                // throws sends true.
                result.success(enabled)
            }

            "setNativeLocale" -> {
                // Mirror the Flutter app locale onto the activity and application resources so
                // natively resolved resources follow the in-app language.
                val tag = call.argument<String>("tag")
                // A null or empty tag goes back to the system's first locale rather than
                // Locale.getDefault(), because an earlier call of this method may already have
                // replaced the default.
                val locale = if (tag.isNullOrEmpty()) {
                    android.content.res.Resources.getSystem().configuration.locales[0]
                } else {
                    // forLanguageTag expects BCP 47 hyphens, so a Flutter-style tag such as
                    // "pt_BR" is first rewritten to "pt-BR".
                    Locale.forLanguageTag(tag.replace('_', '-'))
                }
                // Changing the JVM default makes locale-dependent formatting in native code follow
                // the chosen language as well, not only resource lookup.
                Locale.setDefault(locale)
                // The activity and the application context hold separate Resources. Updating only
                // one of them would leave strings resolved through the other context in the old
                // language.
                listOf(activity.resources, activity.applicationContext.resources).forEach {
                    // The configuration is copied so the live object is not changed in place
                    // before updateConfiguration applies the new one together with the current
                    // display metrics.
                    val config = Configuration(it.configuration)
                    config.setLocale(locale)
                    @Suppress("DEPRECATION")
                    it.updateConfiguration(config, it.displayMetrics)
                }
                // The reply carries no value. The change affects only resources resolved after
                // this point.
                result.success(null)
            }

            "displayName" -> {
                // A null or blank build field becomes "", so the later checks only need to test
                // for empty strings.
                val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
                val model = Build.MODEL?.trim().orEmpty()

                // Stays empty unless one of the system properties below yields a non-blank value.
                var marketingName = ""
                try {
                    // android.os.SystemProperties is not public API, so it is reached by
                    // reflection. Any failure to find or call it lands in the catch and leaves
                    // marketingName empty.
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    val get = systemProperties.getMethod("get", String::class.java)
                    // Keys are tried in this order, and the first one with a non-blank value wins.
                    // An unset property reads as an empty string, so the loop moves on to the next
                    // key.
                    for (key in listOf(
                        "ro.config.marketing_name",
                        "ro.product.marketname",
                        "ro.product.vendor.marketname",
                        "ro.vendor.oplus.market.name",
                        "ro.oppo.market.name",
                        "ro.vivo.market.name",
                        "ro.product.nubia.marketname",
                        "ro.vendor.product.display",
                    )) {
                        val raw = get.invoke(null, key) as? String
                        val trimmed = raw?.trim().orEmpty()
                        if (trimmed.isNotEmpty()) {
                            marketingName = trimmed
                            break
                        }
                    }
                } catch (_: Throwable) {
                    // ignore marketing-name discovery failure
                    marketingName = ""
                }
                // Order of choice: the marketing name; then manufacturer plus model when the model
                // does not already begin with the manufacturer; then the model; then the
                // manufacturer. Example: manufacturer "acme" and model "X1" give "Acme X1". Model
                // "ACME X1" is kept as it is. With both fields empty the result is "".
                var result_ = if (marketingName.isNotEmpty()) {
                    marketingName
                } else if (model.isNotEmpty() && manufacturer.isNotEmpty() &&
                    !model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT))
                ) {
                    "${manufacturer.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }} $model"
                } else if (model.isNotEmpty()) {
                    model
                } else {
                    manufacturer
                }

                // The name the user gave the device comes from the global device_name setting,
                // falling back to the secure bluetooth_name. A read that throws leaves it empty.
                var deviceName = ""
                try {
                    // A null from both lookups ends up as "", so the check below skips it.
                    deviceName = (
                        Settings.Global.getString(activity.contentResolver, "device_name")
                            ?: Settings.Secure.getString(activity.contentResolver, "bluetooth_name")
                            ?: ""
                        ).trim()
                } catch (_: Exception) {
                    // ignore device-name discovery failure
                }
                // The user's device name replaces the result only when it adds information,
                // meaning it differs, ignoring case, from both the chosen name and the model.
                // Example: device name "Kitchen tablet" with marketing name "X1 Pro" gives
                // "Kitchen tablet (X1 Pro)". Without a marketing name the result is "Kitchen
                // tablet" alone.
                if (deviceName.isNotEmpty() &&
                    !deviceName.equals(result_, ignoreCase = true) &&
                    !deviceName.equals(model, ignoreCase = true)
                ) {
                    result_ = if (marketingName.isNotEmpty()) {
                        "$deviceName ($marketingName)"
                    } else {
                        deviceName
                    }
                }

                // Always a string, never null. It may be empty only when every source above was
                // empty.
                result.success(result_)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Serves channel 10: the app snapshot, the hardware proof, and the exit and warning screens.
     */
    private fun handleAppInfo(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "snapshot" -> {
                // Both TamperDetector calls run before the TamperDetector fields are read into the
                // reply below.
                TamperDetector.checkReleaseFingerprint(activity)
                TamperDetector.collectDebugState(activity)
                // getInstallSourceInfo exists from API 30. Older releases use the deprecated
                // getInstallerPackageName. A throw or an unknown installer gives null, which is
                // sent as "".
                val installerPackage = try {
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
                    } else {
                        @Suppress("DEPRECATION")
                        activity.packageManager.getInstallerPackageName(activity.packageName)
                    }
                } catch (_: Exception) {
                    null
                }
                val packageInfo = activity.getAppPackageInfo()
                // API 28+ reads the certificates from SigningInfo, older releases from the legacy array.
                val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // A null signingInfo yields an empty array, so the hash below becomes "".
                    val signingInfo = packageInfo.signingInfo
                    when {
                        signingInfo == null -> emptyArray()
                        // With several signers the current APK signers are used. Otherwise the
                        // signing certificate history is used. Either way, only the first element
                        // is hashed below.
                        signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners ?: emptyArray()
                        else -> signingInfo.signingCertificateHistory ?: emptyArray()
                    }
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.signatures ?: emptyArray()
                }
                val signature = signatures.firstOrNull()
                // The SHA-256 of the certificate bytes is written as upper-case hex pairs joined
                // by colons. For example, bytes 0x0A and 0xFF become "0A:FF". A full digest gives
                // 32 pairs, which is 95 characters.
                val signatureHash = signature?.let {
                    MessageDigest.getInstance("SHA-256")
                        .digest(it.toByteArray())
                        .joinToString(":") { b -> "%02X".format(b) }
                } ?: ""
                val version = activity.getAppPackageInfo().versionName ?: ""
                val installed = activity.getAppPackageInfo()
                // From API 28 the long version code is used. Before that, the int versionCode is
                // widened. Both reach the caller as a decimal string.
                val code =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode
                    else @Suppress("DEPRECATION") installed.versionCode.toLong()
                // Every value in this map is a String, including versionCode and the boolean-like
                // entries. Lists from TamperDetector are joined with commas, and an empty list
                // gives "".
                result.success(
                    mapOf(
                        "platform" to "android",
                        "packageName" to activity.packageName,
                        "appSignatureSha256" to signatureHash,
                        "installerPackage" to (installerPackage ?: ""),
                        "versionName" to version,
                        "versionCode" to code.toString(),
                        "distribution" to "direct",
                        "debugBuild" to "false",
                        "apkFileCertSha256" to (TamperDetector.apkFileCertHash ?: ""),
                        "appClass" to (TamperDetector.appClass ?: ""),
                        "appLabel" to (TamperDetector.appLabel ?: ""),
                        "tamperFlags" to TamperDetector.customKeys.joinToString(","),
                        "tamperBlocked" to TamperDetector.reportPending.toString(),
                        "debuggerSignals" to TamperDetector.debugState.joinToString(","),
                    )
                )
            }
            "hardwareProof" -> {
                // Only a Map argument is accepted. Anything else, including null, is answered with
                // status invalid_challenge, and no thread is started.
                val challenge = call.arguments as? Map<*, *>
                if (challenge == null) {
                    result.success(mapOf("status" to "invalid_challenge"))
                } else {
                    // This branch does not answer here. The challenge, the Result and the activity
                    // go to DispatchRunnable on a new thread.
                    Thread(DispatchRunnable(challenge, result, activity, 5)).start()
                }
            }
            "forceExitForBuildPolicy" -> {
                // The reply is sent first and the exit is posted to the main looper. This lets the
                // current call return and the success be dispatched before the process ends.
                result.success(null)
                Handler(activity.mainLooper).post { exitProcess(0) }
            }
            "showPirateWarning" -> {
                // Both warning branches open PirateWarningActivity and answer null right away,
                // without waiting for that screen.
                activity.startActivity(Intent(activity, PirateWarningActivity::class.java))
                result.success(null)
            }
            "showInvalidVersionUpdate" -> {
                // The extra set to true is the only difference from showPirateWarning, so the same
                // screen can tell which case it was opened for.
                activity.startActivity(
                    Intent(activity, PirateWarningActivity::class.java)
                        .putExtra("planit.force_official_update", true)
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Serves channel 11. The Result is handed to the bridge's requestSnapshot, which answers it.
     * Missing lat and lng default to 0.0 and a missing radius defaults to 80.0.
     */
    private fun handleSnapshot(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "snapshot" -> {
                try {
                    // Reading .value creates the bridge on first use. An exception thrown while
                    // creating it is caught below like one from the request itself.
                    activity.rtlSdrAdsbBridgeLazy.value.requestSnapshot(
                        call.argument<Number>("lat")?.toDouble() ?: 0.0,
                        call.argument<Number>("lng")?.toDouble() ?: 0.0,
                        call.argument<Number>("radiusNm")?.toDouble() ?: 80.0,
                        result,
                    )
                } catch (error: IllegalStateException) {
                    // An IllegalStateException is reported with the code no_device. Every other
                    // exception is reported as server, keeping the two failures apart for the
                    // caller.
                    result.error("no_device", error.message, null)
                } catch (error: Exception) {
                    result.error("server", error.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Serves channel 13: saving an image to the shared gallery, grabbing the window's pixels, and
     * screen recording.
     */
    private fun handleScreenCapture(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "saveImage" -> {
                val bytes = call.argument<ByteArray>("bytes")
                // Missing or empty bytes answer false, and nothing is inserted into MediaStore.
                if (bytes == null || bytes.isEmpty()) {
                    result.success(false)
                    return
                }
                // The default name uses the current time in milliseconds, for example
                // "planit_1700000000000.jpg", so repeated saves rarely collide.
                val fileName = call.argument<String>("fileName")
                    ?: "planit_${System.currentTimeMillis()}.jpg"
                val mimeType = call.argument<String>("mimeType") ?: "image/jpeg"
                // From API 29 the pictures collection on the primary volume is addressed with
                // RELATIVE_PATH and IS_PENDING. Older releases use the legacy external URI
                // together with the DATA column.
                val isQPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                var uri: Uri? = null
                val saved = try {
                    val collection = if (isQPlus) {
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                        put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                        if (isQPlus) {
                            put(MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + File.separator + "PlanIt Earth")
                            // A pending row stays hidden from other apps until IS_PENDING is
                            // cleared after the bytes are written.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                        if (!isQPlus) {
                            // RELATIVE_PATH only exists from API 29, so older releases store
                            // the file's public path in the DATA column.
                            @Suppress("DEPRECATION")
                            val publicDir = Environment.getExternalStorageDirectory().path +
                                File.separator + Environment.DIRECTORY_PICTURES +
                                File.separator + "PlanIt Earth"
                            val directory = File(publicDir)
                            // A return inside this apply block leaves handleScreenCapture
                            // entirely, because apply is inline. The result.success(saved) at the
                            // end is then skipped, so the Result is still answered only once.
                            if (!directory.exists() && !directory.mkdirs()) {
                                result.success(false)
                                return
                            }
                            put(MediaStore.MediaColumns.DATA,
                                publicDir + File.separator + fileName)
                        }
                    }
                    // A null insert answers false and returns before uri is set, so the catch has
                    // no row to delete.
                    val inserted = activity.contentResolver.insert(collection, values)
                    if (inserted == null) {
                        result.success(false)
                        return
                    }
                    // uri is set only after a successful insert, so the cleanup below can only
                    // delete a row this call created.
                    uri = inserted
                    // A missing output stream is turned into an exception, which sends it through
                    // the same cleanup path as a write failure.
                    val output = activity.contentResolver.openOutputStream(inserted)
                        ?: throw IllegalStateException("MediaStore output stream unavailable")
                    output.use { stream ->
                        stream.write(bytes)
                        stream.flush()
                    }
                    if (isQPlus) {
                        values.clear()
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        // Publishing clears IS_PENDING. If no row is updated, the attempt counts
                        // as failed and the row is deleted in the catch.
                        if (activity.contentResolver.update(inserted, values, null, null) <= 0) {
                            throw IllegalStateException("Could not publish MediaStore image")
                        }
                    }
                    true
                } catch (_: Throwable) {
                    // Drop the row of a failed attempt so no broken image is left behind.
                    uri?.let {
                        // runCatching keeps a failing delete from escaping, so the caller still
                        // gets false.
                        runCatching { activity.contentResolver.delete(it, null, null) }
                    }
                    false
                }
                result.success(saved)
            }
            "captureScreen" -> {
                // Reads the window's pixels with PixelCopy on a background thread; the result
                // is null on any failure.
                val window = activity.window
                val decorView = window?.decorView
                // A decor view that is missing or has zero size, or a release below API 26 (where
                // Window PixelCopy is not available), answers null without trying.
                if (decorView == null || decorView.width <= 0 || decorView.height <= 0 ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ) {
                    result.success(null)
                    return
                }
                try {
                    // The bitmap matches the decor view's current size, so the copy covers the
                    // whole window.
                    val bitmap = Bitmap.createBitmap(
                        decorView.width, decorView.height, Bitmap.Config.ARGB_8888
                    )
                    // The HandlerThread's looper receives the PixelCopy callback. The thread, the
                    // bitmap and the Result are all handed to PixelCopyCallback, and nothing here
                    // answers on success.
                    val thread = HandlerThread("ArCapturePixelCopy").apply { start() }
                    PixelCopy.request(
                        window,
                        bitmap,
                        PixelCopyCallback(bitmap, activity, thread, result),
                        Handler(thread.looper),
                    )
                } catch (_: Throwable) {
                    // A throw from creating the bitmap or from the request answers null.
                    result.success(null)
                }
            }
            "startRecording" -> {
                // Only one recording request can be open at a time. While a Result is stored,
                // further calls get false.
                if (activity.pendingScreenRecordResult != null) {
                    result.success(false)
                    return
                }
                try {
                    val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                        as MediaProjectionManager
                    // The Result is stored before the consent screen is launched, and it is not
                    // answered here. The catch clears it, so a failed launch does not block later
                    // calls.
                    activity.pendingScreenRecordResult = result
                    activity.startActivityForResult(
                        manager.createScreenCaptureIntent(),
                        activity.screenRecordRequestCode
                    )
                } catch (error: Throwable) {
                    activity.pendingScreenRecordResult = null
                    result.error("unavailable", error.message, null)
                }
            }
            "stopRecording" -> {
                // The service answers with the recording once it has stopped.
                ScreenRecordService.pendingStopResult = { path -> result.success(path) }
                val intent = android.content.Intent(activity, ScreenRecordService::class.java)
                    .setAction("com.solriza.planitearth.STOP_RECORD")
                try {
                    // The stop action goes to ScreenRecordService, and the reply comes through the
                    // callback stored in pendingStopResult. If starting the service throws, the
                    // call is answered right away with activity.pendingRecordingPath.
                    activity.startService(intent)
                } catch (error: Throwable) {
                    result.success(activity.pendingRecordingPath)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Serves channel 14: the background location permission, and starting and stopping
     * LocationRecordService.
     */
    private fun handleLocationService(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "hasBackgroundPermission" -> {
                // Background location is a separate grant from API 29 on.
                val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(
                        activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                // Below API 29 there is no separate background grant, so the answer there is
                // always true.
                result.success(granted)
            }
            "requestBackgroundPermission" -> {
                // If no prompt is needed, the call answers true without asking the user.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(
                        activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    result.success(true)
                    return
                }
                // Background access is only requested once fine location is granted.
                if (ContextCompat.checkSelfPermission(
                        activity, android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Background access is not asked for until fine location is held, so the
                    // caller gets false instead of a prompt.
                    result.success(false)
                    return
                }
                // The Result is stored on the activity and is not answered here. The request below
                // asks for the background permission alone.
                activity.pendingPermissionResult = result
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    8801,
                )
            }
            "start" -> {
                // The "activity" argument is passed through to the service as an extra and may be
                // null.
                val activityName = call.argument<String>("activity")
                val intent = android.content.Intent(activity, LocationRecordService::class.java)
                    .setAction("com.solriza.planitearth.LOCATION_RECORD_START")
                    .putExtra("activity", activityName)
                try {
                    // From API 26 the service starts through
                    // NotificationHelper.startForegroundServiceFrom. Before that, startService is
                    // used. A throw from either answers false instead of an error.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.startForegroundServiceFrom(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                } catch (error: Throwable) {
                    result.success(false)
                }
            }
            "stop" -> {
                val intent = android.content.Intent(activity, LocationRecordService::class.java)
                    .setAction("com.solriza.planitearth.LOCATION_RECORD_STOP")
                try {
                    activity.startService(intent)
                } catch (_: Throwable) {
                    // Service already gone — nothing to stop
                }
                // stop always answers true, whether or not the service was running or the stop
                // intent could be sent.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Serves channel 15. It uses the same start and stop pattern as location recording, with a
     * title and text for the service passed as extras.
     */
    private fun handleAirplaneAlert(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "start" -> {
                val title = call.argument<String>("title")
                val text = call.argument<String>("text")
                val intent = android.content.Intent(activity, AirplaneAlertService::class.java)
                    .setAction("com.solriza.planitearth.AIRPLANE_ALERT_START")
                    .putExtra("title", title)
                    .putExtra("text", text)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.startForegroundServiceFrom(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                } catch (error: Throwable) {
                    result.success(false)
                }
            }
            "stop" -> {
                val intent = android.content.Intent(activity, AirplaneAlertService::class.java)
                    .setAction("com.solriza.planitearth.AIRPLANE_ALERT_STOP")
                try {
                    activity.startService(intent)
                } catch (_: Throwable) {
                    // Service already gone — nothing left to stop
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Serves channel 16. It is the same pattern again, aimed at EclipseReminderService with its
     * own start and stop actions.
     */
    private fun handleEclipseReminder(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "start" -> {
                val title = call.argument<String>("title")
                val text = call.argument<String>("text")
                val intent = android.content.Intent(activity, EclipseReminderService::class.java)
                    .setAction("com.solriza.planitearth.ECLIPSE_REMINDER_START")
                    .putExtra("title", title)
                    .putExtra("text", text)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.startForegroundServiceFrom(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                } catch (error: Throwable) {
                    result.success(false)
                }
            }
            "stop" -> {
                val intent = android.content.Intent(activity, EclipseReminderService::class.java)
                    .setAction("com.solriza.planitearth.ECLIPSE_REMINDER_STOP")
                try {
                    activity.startService(intent)
                } catch (_: Throwable) {
                    // Service already gone — nothing left to stop
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Serves channel 17. Unlike the other service channels, start calls startForegroundService or
     * startService directly, and stop uses stopService rather than a stop action.
     */
    private fun handleMountTracking(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when (call.method) {
            "start" -> {
                val title = call.argument<String>("title")
                val text = call.argument<String>("text")
                val intent = android.content.Intent(activity, MountTrackingService::class.java)
                    .setAction("com.solriza.planitearth.MOUNT_TRACKING_START")
                    .putExtra("title", title)
                    .putExtra("text", text)
                try {
                    val start = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    // Both start calls return the started ComponentName, or null when the service
                    // cannot be found. Only a non-null value counts as success.
                    result.success(start != null)
                } catch (error: Throwable) {
                    result.success(false)
                }
            }
            "stop" -> {
                val intent = android.content.Intent(activity, MountTrackingService::class.java)
                try {
                    activity.stopService(intent)
                } catch (_: Throwable) {
                    // already stopped
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun handlePickCsv(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        if (call.method != "pickCsv") {
            result.notImplemented()
            return
        }
        // While an import is already waiting, a second call is answered null rather than with an
        // error, and no picker is opened.
        if (activity.pendingFileImportResult != null) {
            result.success(null)
            return
        }
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            // The Result is stored before the picker is launched and is not answered here. A
            // launch failure clears it and reports the error code unavailable.
            activity.pendingFileImportResult = result
            activity.startActivityForResult(intent, activity.fileImportRequestCode)
        } catch (error: Throwable) {
            activity.pendingFileImportResult = null
            result.error("unavailable", error.message, null)
        }
    }

    /**
     * Dispatches on channelIndex. Indexes 0 to 7, 9 and 12 are handled inline; 8, 10, 11 and 13 to
     * 18 go to the private handlers; every other value goes to file save and square crop.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (channelIndex) {
            0 -> { // CAMERA_INFO
        val activity = this.activity
        // The only method on channel 0 is getLensInfo, which clears activity.seenLensSensorKeys
        // first and then builds every row from scratch.
        if (call.method == "getLensInfo") {
            // Build rows fresh each call. For logical multi-camera systems, expand the logical
            // camera into its physical cameras so every rear lens is reported. API 28+.
            activity.seenLensSensorKeys.clear()
            // Each row is added by activity.collectCameraLensInfo. The reply adds
            // mainFocalLength35 to every row, and it stays 0.0 when no rear camera reports both
            // focal lengths and a sensor size.
            val lenses = ArrayList<Map<String, Any?>>()
            val manager = activity.getSystemService(android.content.Context.CAMERA_SERVICE)
                    as android.hardware.camera2.CameraManager
            // Set once, from the first rear camera in cameraIdList order that has both values.
            // Later cameras do not change it.
            var fallback35 = 0.0
            for (id in manager.cameraIdList) {
                val chars = manager.getCameraCharacteristics(id)
                val caps = chars.get(android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                // Logical multi-camera expansion needs API 28. Earlier releases treat every id as
                // a single lens.
                val logicalMultiCamera = Build.VERSION.SDK_INT >= 28 &&
                        caps != null &&
                        caps.contains(android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                val physicalIds = if (Build.VERSION.SDK_INT >= 28) chars.physicalCameraIds else emptySet()
                android.util.Log.d("LensInfo", "camera " + id + " facing=" + chars.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) + " logicalMultiCamera=" + logicalMultiCamera + " physicalIds=" + physicalIds)
                // Front and external cameras are logged and then skipped. Only back-facing cameras
                // give a fallback value or rows.
                if (chars.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) !=
                    android.hardware.camera2.CameraMetadata.LENS_FACING_BACK
                ) continue
                if (fallback35 == 0.0) {
                    val fl = chars.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    val sz = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    if (fl != null && fl.isNotEmpty() && sz != null) {
                        // This is the 35 mm equivalent: the first focal length times 36 divided by
                        // the sensor width in millimetres. For example, 4.0 mm on a 6.4 mm wide
                        // sensor gives 4.0 × 36 / 6.4 = 22.5.
                        fallback35 = fl[0] * 36.0 / sz.width
                        android.util.Log.d("LensInfo", "default (1x) focal35=" + fallback35 + " from " + id)
                    }
                }
                // Report every selectable rear lens.
                val targetIds: List<String> = if (logicalMultiCamera && physicalIds.isNotEmpty()) {
                    physicalIds.toList()
                } else {
                    listOf(id)
                }
                for (tid in targetIds) {
                    // The characteristics already read are reused for the camera's own id, and
                    // only physical ids are queried again.
                    val tChars = if (tid == id) chars else manager.getCameraCharacteristics(tid)
                    activity.collectCameraLensInfo(lenses, tid, tChars)
                }
            }
            // Also probe camera ids that aren't returned by cameraIdList.
            val known = manager.cameraIdList.toSet()
            // String ids "2" to "63" are probed directly. Ids 0 and 1 are not probed here, and
            // only back-facing results are collected.
            for (tidNum in 2..63) {
                val tid = tidNum.toString()
                if (tid in known) continue
                try {
                    val tChars = manager.getCameraCharacteristics(tid)
                    if (tChars.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) ==
                        android.hardware.camera2.CameraMetadata.LENS_FACING_BACK
                    ) {
                        android.util.Log.d("LensInfo", "hidden camera " + tid + " found")
                        activity.collectCameraLensInfo(lenses, tid, tChars)
                    }
                } catch (_: Exception) {
                    // Ids that don't exist throw.
                }
            }
            // Every row carries the default lens's 35 mm focal length as its reference.
            result.success(lenses.map { it + ("mainFocalLength35" to fallback35) })
        } else {
            result.notImplemented()
        }
            }
            // Channel 1 works through the document tree helper. Its entries map, from integer
            // handle to an open ParcelStreamPair, is the shared state between openDocument, read
            // and closeDocument.
            1 -> { // document tree import
        val channel = result
        val activity = this.activity
        val helper = activity.documentTreePickerLazy.value
        val pending = helper.entries
        val dActivity = helper.activity
        when (call.method) {
            "pickTree" -> {
                val initialPackage = call.argument<String>("initialPackage")
                // Only one folder choice can be open at a time. A second call fails with the code
                // busy instead of replacing the stored Result.
                if (helper.pendingResult != null) {
                    channel.error("busy", "A folder is already being chosen", null)
                    return
                }
                // The stored Result is not answered here. It is cleared again only if the picker
                // cannot be launched.
                helper.pendingResult = channel
                val intent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                    // READ is all the import needs; PERSISTABLE keeps the grant across restarts.
                    addFlags(
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    )
                    // Best-effort jump to the edition's own folder; the initial-URI extra
                    // exists from API 26.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                        initialPackage != null
                    ) {
                        // Example: an initialPackage of "a.b" points the picker at document
                        // "primary:Android/media/a.b/PFT" on the external storage provider. The
                        // picker may ignore the hint.
                        putExtra(
                            android.provider.DocumentsContract.EXTRA_INITIAL_URI,
                            android.provider.DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents",
                                "primary:" + "Android/media/" +
                                    initialPackage +
                                    "/PFT"
                            )
                        )
                    }
                }
                try {
                    dActivity.startActivityForResult(
                        intent,
                        23057
                    )
                } catch (error: Exception) {
                    // No document picker at all. Retryable.
                    helper.pendingResult = null
                    channel.error("no_picker", "No document picker on this device", error.message)
                }
                return
            }
            "list" -> {
                // Callers must pass tree; the !! makes a missing value throw NullPointerException.
                // path defaults to "" and is resolved inside the tree by
                // DocumentTreeHelper.resolveTreePath.
                val tree = call.argument<String>("tree")!!
                val rootUri = android.net.Uri.parse(tree)
                val path = call.argument<String>("path") ?: ""
                val documentId = DocumentTreeHelper.resolveTreePath(
                    rootUri, path
                )
                val childrenUri =
                    android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(
                        rootUri, documentId
                    )
                // Each child is reported as name, isDirectory and size.
                val children = mutableListOf<Map<String, Any?>>()
                try {
                    dActivity.contentResolver.query(
                        childrenUri,
                        arrayOf(
                            android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                            android.provider.DocumentsContract.Document.COLUMN_SIZE,
                        ),
                        null, null, null
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            // Rows without a display name are skipped. A null size is reported as
                            // 0. A row is a directory only when its MIME type equals the directory
                            // MIME type.
                            val name = cursor.getString(0) ?: continue
                            children.add(
                                mapOf(
                                    "name" to name,
                                    "isDirectory" to (cursor.getString(1) ==
                                        android.provider.DocumentsContract.Document.MIME_TYPE_DIR),
                                    "size" to if (cursor.isNull(2)) 0L
                                    else cursor.getLong(2),
                                )
                            )
                        }
                    }
                } catch (error: Exception) {
                    // A failed listing is reported as whatever was collected so far.
                    android.util.Log.w(
                        "ProImport", "list " + path + " failed", error
                    )
                }
                // The list is sent even after a query failure, so the caller sees what was
                // collected before the failure rather than an error.
                channel.success(children)
                return
            }
            "openDocument" -> {
                val tree = call.argument<String>("tree")!!
                val rootUri = android.net.Uri.parse(tree)
                val absolutePath = call.argument<String>("path")!!
                val documentUri =
                    android.provider.DocumentsContract.buildDocumentUriUsingTree(
                        rootUri,
                        DocumentTreeHelper.resolveTreePath(rootUri, absolutePath)
                    )
                // Ownership moves step by step: first the local descriptor, then opened, then the
                // pending map. Each local is set to null once the next holder owns the resource,
                // so the catch closes only what this call still owns.
                var descriptor: android.os.ParcelFileDescriptor? = null
                var opened: ParcelStreamPair? = null
                try {
                    descriptor = dActivity.contentResolver.openFileDescriptor(documentUri, "r")
                    // A null descriptor is reported as not_found without any exception.
                    if (descriptor == null) {
                        channel.error("not_found", "Could not open $absolutePath", null)
                        return
                    }
                    opened = ParcelStreamPair(
                        descriptor,
                        java.io.FileInputStream(descriptor.fileDescriptor),
                    )
                    descriptor = null // ownership transferred to `opened`
                    // The file length comes from the stream's channel and is returned with the
                    // handle, so the caller can plan ranged reads.
                    val length = opened.stream.channel.size()
                    // Handles come from helper.nextId, which only ever counts upward here, so a
                    // closed handle is never given out again.
                    val handle = helper.nextId
                    helper.nextId = handle + 1
                    pending[handle] = opened
                    opened = null // ownership transferred to `pending`
                    channel.success(mapOf("handle" to handle, "length" to length))
                } catch (error: Exception) {
                    opened?.let {
                        try {
                            it.stream.close()
                        } catch (_: Exception) {
                        }
                        try {
                            it.descriptor.close()
                        } catch (_: Exception) {
                        }
                    }
                    descriptor?.let { d ->
                        try {
                            d.close()
                        } catch (_: Exception) {
                        }
                    }
                    android.util.Log.w(
                        "ProImport", "openDocument $absolutePath failed", error
                    )
                    channel.error(
                        "not_found", "Could not open $absolutePath: ${error.message}",
                        error.message
                    )
                }
                return
            }
            "read" -> {
                // handle, offset and count are all required; each !! throws when its argument is
                // missing.
                val handle = call.argument<Number>("handle")!!.toInt()
                val offset = call.argument<Number>("offset")!!.toLong()
                val length = call.argument<Number>("count")!!.toInt()
                // An unknown or already closed handle is answered with the code closed.
                val pair = pending[handle]
                if (pair == null) {
                    channel.error("closed", "No open document $handle", null)
                    return
                }
                try {
                    // A single FileChannel.read may return short even mid-file; keep reading
                    // until the buffer is full or the file ends.
                    val buffer = java.nio.ByteBuffer.allocate(length)
                    var position = offset
                    while (buffer.hasRemaining()) {
                        // Positional reads leave the channel's own position unchanged, so each
                        // call reads exactly from its offset, whatever reads came before.
                        val read = pair.stream.channel.read(buffer, position)
                        // Reading stops at end of file (-1) or on a zero-byte read. For example,
                        // count 4096 at offset 10000 in a 12000-byte file returns 2000 bytes.
                        if (read <= 0) break
                        position += read
                    }
                    // flip limits the buffer to the bytes actually read, so the array sent back
                    // may be shorter than count.
                    buffer.flip()
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    channel.success(bytes)
                } catch (error: Exception) {
                    android.util.Log.w(
                        "ProImport",
                        "read $length@$offset on $handle failed", error
                    )
                    channel.error(
                        "read_failed", "Could not read $length bytes at $offset: " +
                            error.message, error.message
                    )
                }
                return
            }
            "closeDocument" -> {
                val handle = call.argument<Number>("handle")!!.toInt()
                // Closing an unknown handle is not an error, and the call still answers true.
                // Errors while closing the stream or the descriptor are swallowed.
                pending.remove(handle)?.let {
                    try {
                        it.stream.close()
                    } catch (_: Exception) {
                    }
                    try {
                        it.descriptor.close()
                    } catch (_: Exception) {
                    }
                }
                channel.success(true)
                return
            }
            "installedEditions" -> {
                // Reports which of the known editions are installed, with their labels.
                val candidates = arrayOf(
                    "com.example.photographertoolspro",
                    "com.example.photographertoolsall",
                    "com.example.photographertoolschina",
                    "com.example.photographertools",
                )
                // getApplicationInfo throws for a package that is not installed. mapNotNull then
                // drops that candidate, so only installed editions are listed, each with its
                // label.
                channel.success(candidates.mapNotNull { pkg ->
                    try {
                        val info = dActivity.packageManager.getApplicationInfo(pkg, 0)
                        mapOf(
                            "package" to pkg,
                            "label" to dActivity.packageManager
                                .getApplicationLabel(info).toString(),
                        )
                    } catch (_: Exception) {
                        null
                    }
                })
                return
            }
            else -> channel.notImplemented()
        }
            }
            // Channel 2 hands both methods to the lazily created file picker with the Result, each
            // with its own request code. Neither is answered here.
            2 -> { // photo / file picker
        val channel = result
        val activity = this.activity
        val picker = activity.filePickerLazy.value
        when (call.method) {
            "pickPhoto" -> {
                picker.pickPhoto(23073, channel)
            }
            "pickFile" -> {
                picker.pickPhoto(23074, channel)
            }
            else -> channel.notImplemented()
        }
            }
            // Channel 3 reads shared or incoming content through the activity.
            3 -> { // shared file access
        val channel = result
        val activity = this.activity
        when (call.method) {
            "readRange" -> {
                try {
                    // A missing uri throws an IllegalArgumentException with the message "Missing
                    // file URI", which is reported as read_failed. Missing offset and length
                    // default to 0.
                    val uriString = requireNotNull(call.argument<String>("uri")) { "Missing file URI" }
                    val offset = (call.argument<Number>("offset") ?: 0).toLong()
                    val length = (call.argument<Number>("length") ?: 0).toInt()
                    channel.success(RecordingStorage.readRange(activity, uriString, offset, length))
                } catch (error: Throwable) {
                    channel.error("read_failed", error.message, null)
                }
                return
            }
            "consumeInitialFile" -> {
                // Deliver once; later polls get null.
                channel.success(activity.pendingIncoming)
                // The pending incoming file is cleared after it is sent, so only the first poll
                // receives it.
                activity.pendingIncoming = null
                return
            }
            "readTextUri" -> {
                val uri = call.argument<String>("uri")
                // Only the "text" entry of the shared content map is returned. A null map gives
                // null.
                val shared = activity.readSharedContent(uri)
                channel.success(shared?.get("text"))
                return
            }
            "readUri" -> {
                channel.success(activity.readSharedContent(call.argument<String>("uri")))
                return
            }
            "closeUri" -> {
                channel.success(null)
                return
            }
            else -> channel.notImplemented()
        }
            }
            // Channel 4 launches other apps and checks whether they are installed.
            4 -> { // external app launch
        val channel = result
        val appContext = activity
        when (call.method) {
            "launchMapIntent" -> {
                val uri = call.argument<String>("uri")
                val pkg = call.argument<String>("package")
                val freshTask = call.argument<Boolean>("freshTask") ?: false
                // An empty or missing uri gives false, and nothing is launched.
                val ok = !uri.isNullOrEmpty() && try {
                    // CLEAR_TASK only takes effect together with NEW_TASK, which is always added
                    // here.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                        if (!pkg.isNullOrEmpty()) setPackage(pkg)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (freshTask) addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }
                    appContext.startActivity(intent)
                    true
                } catch (error: Exception) {
                    // VIEW intent not handled: fall back to launching the app itself.
                    if (pkg.isNullOrEmpty()) false
                    else {
                        // When the VIEW intent fails and a package was given, the package's
                        // launcher activity is opened instead, without the uri. A missing launch
                        // intent gives false.
                        val launch = appContext.packageManager.getLaunchIntentForPackage(pkg)
                        launch != null && try {
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            appContext.startActivity(launch)
                            true
                        } catch (error: Exception) {
                            false
                        }
                    }
                }
                channel.success(ok)
            }
            "isAppInstalled" -> {
                val pkg = call.argument<String>("package")
                // getPackageInfo throws when the package is not found, and that case answers
                // false.
                val installed = !pkg.isNullOrEmpty() && try {
                    appContext.packageManager.getPackageInfo(pkg, 0)
                    true
                } catch (error: Exception) {
                    false
                }
                channel.success(installed)
            }
            else -> channel.notImplemented()
        }
            }
            // Channel 5 opens a calendar insert screen through a chooser.
            5 -> { // calendar event
        val channel = result
        val appContext = activity
        when (call.method) {
            "insertEventWithChooser" -> {
                val title = call.argument<String>("title")
                val location = call.argument<String>("location")
                val begin = call.argument<Number>("start")?.toLong()
                val end = call.argument<Number>("end")?.toLong()
                val chooserTitle = call.argument<String>("chooserTitle")
                // title, start and end are required, and location is optional. start and end are
                // passed as epoch milliseconds, which is what the calendar begin and end extras
                // expect.
                val ok = if (!title.isNullOrEmpty() && begin != null && end != null) {
                    val intent = Intent(Intent.ACTION_INSERT).apply {
                        data = CalendarContract.Events.CONTENT_URI
                        putExtra(CalendarContract.Events.TITLE, title)
                        if (!location.isNullOrEmpty()) {
                            putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                        }
                        putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                        putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                        putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                        putExtra(CalendarContract.Events.HAS_ALARM, 1)
                    }
                    // If no app resolves the insert intent, the call answers false without showing
                    // an empty chooser.
                    if (intent.resolveActivity(appContext.packageManager) == null) {
                        false
                    } else {
                        try {
                            // The chooser title may be null. Any exception while starting the
                            // chooser answers false.
                            appContext.startActivity(
                                Intent.createChooser(intent, chooserTitle)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                            true
                        } catch (error: Exception) {
                            false
                        }
                    }
                } else {
                    false
                }
                channel.success(ok)
            }
            else -> channel.notImplemented()
        }
            }
            6 -> { // visible data directory
        val channel = result
        val appContext = activity
        when (call.method) {
            "visibleDataDirectory" -> {
                // The path is built as external storage root, then Android/media, then the package
                // name, and its absolute form is returned.
                val directory = File(
                    "${Environment.getExternalStorageDirectory().path}${File.separator}" +
                        "Android${File.separator}media${File.separator}" +
                        appContext.packageName,
                )
                if (!directory.exists()) directory.mkdirs()
                channel.success(directory.absolutePath)
            }
            else -> channel.notImplemented()
        }
            }
            // Channel 7 reports which map backends can be used on this device.
            7 -> { // MAP_AVAILABILITY
        val activity = this.activity
        when (call.method) {
            "isAvailable" -> result.success(activity.isGmsUsable())
            "isAmapAvailable" -> result.success(MainActivity.isMainlandMapSdkAvailable())
            "getMapAvailability" -> {
                // The Huawei/Honor hint is manufacturer detection only; it never changes map
                // availability by itself.
                val gmsAvailable = activity.isGmsUsable()
                val mainlandMapSdkAvailable = MainActivity.isMainlandMapSdkAvailable()
                // Only when neither backend is usable are the static mainlandBuildRequired flag
                // set and the dialog shown natively. promptHandledNatively reports this, so the
                // caller knows the prompt has already been shown.
                val neitherAvailable = !gmsAvailable && !mainlandMapSdkAvailable
                if (neitherAvailable) {
                    MainActivity.mainlandBuildRequired = true
                    activity.showMainlandBuildDialog()
                }
                val manufacturerHint =
                    "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)
                // This is a lower-case substring test on manufacturer and brand together. It only
                // fills the huaweiDevice field and affects none of the other values.
                val huaweiDevice =
                    manufacturerHint.contains("huawei") || manufacturerHint.contains("honor")
                result.success(
                    mapOf(
                        "gmsAvailable" to gmsAvailable,
                        "mainlandMapSdkAvailable" to mainlandMapSdkAvailable,
                        "huaweiDevice" to huaweiDevice,
                        "promptHandledNatively" to neitherAvailable,
                    )
                )
            }
            else -> result.notImplemented()
        }
    }
            8 -> handleDeviceInfo(call, result)
            // Channel 9 hands a web search to whichever app handles ACTION_WEB_SEARCH.
            9 -> { // WEB_SEARCH
        val context = activity
        if (call.method == "search") {
            // The query is trimmed. A missing or blank query answers false and starts nothing.
            val query = call.argument<String>("query")?.trim()
            if (query.isNullOrEmpty()) {
                result.success(false)
            } else {
                val intent = Intent(Intent.ACTION_WEB_SEARCH)
                    .putExtra(android.app.SearchManager.QUERY, query)
                if (intent.resolveActivity(context.packageManager) == null) {
                    // No installed app resolves the search intent.
                    result.success(false)
                } else {
                    context.startActivity(intent)
                    result.success(true)
                }
            }
        } else {
            result.notImplemented()
        }
    }
            10 -> handleAppInfo(call, result)
            11 -> handleSnapshot(call, result)
            // Channel 12 sets the per-app locale from API 33 through LocaleManager. Older releases
            // only answer null.
            12 -> { // LOCALE
        val context = activity
        if (call.method == "setAppLocale") {
            val tag = call.argument<String>("tag")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val localeManager = context.getSystemService(LocaleManager::class.java)
                if (localeManager != null) {
                    // An empty tag gives an empty LocaleList, which clears the per-app choice so
                    // the system language applies. forLanguageTags also accepts a comma-separated
                    // list such as "fr-CA,fr".
                    val locales = if (tag.isNullOrEmpty()) LocaleList.getEmptyLocaleList()
                    else LocaleList.forLanguageTags(tag)
                    // Only write the per-app locale when it actually changes.
                    if (localeManager.applicationLocales != locales) {
                        localeManager.applicationLocales = locales
                    }
                }
            }
            // No-op below API 33.
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
            13 -> handleScreenCapture(call, result)
            14 -> handleLocationService(call, result)
            15 -> handleAirplaneAlert(call, result)
            16 -> handleEclipseReminder(call, result)
            17 -> handleMountTracking(call, result)
            18 -> handlePickCsv(call, result)
            else -> { // file save / square crop
        // Any channelIndex outside 0..18 lands here, with saveFile and cropSquare.
        val channel = result
        val activity = this.activity
        when (call.method) {
            "saveFile", "cropSquare" -> {
                // Only supported from API 29 (Q).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Both methods answer notImplemented below API 29.
                    channel.notImplemented()
                    return
                }
                val path = call.argument<String>("path")
                val name = call.argument<String>("name")
                val mimeType = call.argument<String>("mimeType") ?: "application/octet-stream"
                if (call.method == "cropSquare") {
                    try {
                        // Only regular files inside the app's app_flutter directory are accepted.
                        val file = File(requireNotNull(path)).canonicalFile
                        val flutterAssetsDir =
                            File(activity.dataDir, "app_flutter").canonicalFile
                        // A failed check throws IllegalStateException and a null path fails
                        // requireNotNull. Both are reported as SQUARE_CROP_FAILED.
                        check(
                            file.path.startsWith(flutterAssetsDir.path + File.separator) &&
                                file.isFile
                        )
                        // The crop treats the file as video when mimeType starts with "video/",
                        // otherwise as an image, and SquareCropper receives the Result.
                        SquareCropper.cropToSquare(
                            activity,
                            file,
                            video = mimeType.startsWith("video/"),
                            result = channel,
                        )
                    } catch (error: Throwable) {
                        channel.error("SQUARE_CROP_FAILED", error.message, null)
                    }
                } else {
                    // saveFile runs on a new thread through PluginTask, which is given the path,
                    // the name (either may be null), the MIME type (default
                    // "application/octet-stream") and the Result. Nothing is answered here.
                    Thread(
                        PluginTask(
                            path,
                            activity,
                            name,
                            mimeType,
                            channel
                        )
                    ).start()
                }
            }
            else -> channel.notImplemented()
        }
    }
        }
    }
}
