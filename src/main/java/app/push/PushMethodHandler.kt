/*
 * Answers the Flutter method channel that drives remote push notifications, and also receives the
 * outcome of a token fetch task. Most calls delegate to RemoteNotifications and read or edit the
 * planit_remote_notifications shared preferences, where the enabled flag, ownerId and pendingTap
 * are kept. When the resolved transport is hms, HmsSupport takes over the identity calls. Each
 * branch either answers the channel result itself or hands it on, to HmsSupport or to the parked
 * pendingResult while a permission request runs. The remaining calls report a diagnostics map or
 * open system settings screens.
 */
package app.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.solriza.planitearth.MainActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

internal class PushMethodHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler, OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // A failed task, or an empty or blank token, is not stored; any other token is saved under
        // the fcm transport.
        val token = if (task.isSuccessful) task.result else null
        if (!token.isNullOrBlank()) RemoteNotifications.storeToken(activity, token, "fcm") else RemoteNotifications.mainHandler.post { }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "state",
            "initialize" -> {
                RemoteNotifications.createNotificationChannel(activity)
                // A missing enabled argument falls back to the stored enabled flag, which defaults
                // to false. Either way it is ANDed with whether notifications are allowed, so
                // enabled=true with notifications blocked stores false.
                val enabled = call.argument<Boolean>("enabled")
                RemoteNotifications.setRemoteEnabled(
                    activity,
                    (enabled ?: activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                        .getBoolean("enabled", false)) && RemoteNotifications.areNotificationsAllowed(activity)
                )
                result.success(RemoteNotifications.getPushStatus(activity))
            }
            "enable" -> {
                RemoteNotifications.createNotificationChannel(activity)
                // With no usable transport nothing is enabled, and the current status is returned
                // as it stands.
                if (RemoteNotifications.resolveTransport(activity) == null) {
                    result.success(RemoteNotifications.getPushStatus(activity))
                    return
                }
                // The runtime notification permission exists only from API 33. Below that, or when
                // it is already granted, the else branch enables directly.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Only one permission request may be outstanding. The result is parked in
                    // pendingResult rather than answered here, and a second enable before it is
                    // cleared gets BUSY.
                    if (RemoteNotifications.pendingResult != null) {
                        result.error("BUSY", null, null)
                        return
                    }
                    RemoteNotifications.pendingResult = result
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        8842
                    )
                } else {
                    // The enabled state still follows whether notifications are actually allowed.
                    RemoteNotifications.setRemoteEnabled(activity, RemoteNotifications.areNotificationsAllowed(activity))
                    result.success(RemoteNotifications.getPushStatus(activity))
                }
            }
            "setIdentity" -> {
                // A missing ownerId becomes an empty string, and the stored one defaults to empty,
                // so a first call with no id clears nothing.
                val id = call.argument<String>("ownerId").orEmpty()
                val previous = activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                    .getString("ownerId", "")
                // When the owner changes, for example from A to B or from A to empty,
                // notifications and any pending tap left from the previous owner are dropped.
                if (previous != id) {
                    RemoteNotifications.clearRemoteNotifications(activity)
                    activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                        .edit()
                        .remove("pendingTap")
                        .apply()
                }
                // Under hms, HmsSupport receives the id and answers the result; ownerId is
                // stored here only for other transports.
                if (RemoteNotifications.resolveTransport(activity) == "hms") HmsSupport.setOwnerId(activity, id, result) else {
                    activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                        .edit()
                        .putString("ownerId", id)
                        .apply()
                    result.success(null)
                }
            }
            "disable" -> {
                RemoteNotifications.setRemoteEnabled(activity, false)
                // Disabling also removes the owner and the pending tap. A later setIdentity with a
                // non-empty id therefore counts as a change and clears again.
                RemoteNotifications.clearRemoteNotifications(activity)
                activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                    .edit()
                    .remove("ownerId")
                    .remove("pendingTap")
                    .apply()
                // As in setIdentity, the hms path passes an empty id to HmsSupport, which then
                // answers the result.
                if (RemoteNotifications.resolveTransport(activity) == "hms") HmsSupport.setOwnerId(activity, "", result) else result.success(null)
            }
            "acknowledgeTap" -> {
                val pending = activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                    .getString("pendingTap", null)
                // A missing or unparsable pendingTap leaves pendingPayload null, and nothing is
                // removed.
                val pendingPayload = pending?.let {
                    runCatching { RemoteNotifications.parseRemoteMessage(JSONObject(it)) }.getOrNull()
                }
                // The pending tap is cleared only when all four fields equal the call's arguments
                // under ==, so acknowledging a different message keeps it. The call succeeds with
                // null either way.
                if (pendingPayload != null && listOf("type", "targetId", "ownerId", "messageId").all {
                        pendingPayload[it] == call.argument<Any?>(it)
                    }) {
                    activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                        .edit()
                        .remove("pendingTap")
                        .apply()
                }
                result.success(null)
            }
            "notificationDiagnostics" -> {
                // Settings that this code does not read on Android are reported as manual.
                val diagnostics =
                    mutableMapOf<String, Any?>(
                        "platform" to "android",
                        "notifications" to if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) "enabled" else "disabled",
                        "banners" to "manual",
                        "lockScreen" to "manual",
                        "previews" to "manual",
                        "sound" to "manual",
                        "autostart" to "manual"
                    )
                val manager = activity.getSystemService(NotificationManager::class.java)
                // Channels exist only from API 26, so below that both channel keys are absent.
                // Each channel reads missing when not created, disabled when its importance is
                // NONE, and enabled otherwise.
                if (Build.VERSION.SDK_INT >= 26) {
                    diagnostics["remoteChannel"] =
                        manager.getNotificationChannel("planit_replies_approvals")
                            ?.let { if (it.importance == NotificationManager.IMPORTANCE_NONE) "disabled" else "enabled" } ?: "missing"
                    diagnostics["localChannel"] =
                        manager.getNotificationChannel("planitpro")
                            ?.let { if (it.importance == NotificationManager.IMPORTANCE_NONE) "disabled" else "enabled" } ?: "missing"
                }
                val powerManager = activity.getSystemService(PowerManager::class.java)
                // Background reads restricted unless the app is exempt from battery optimizations.
                diagnostics["background"] =
                    if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) "enabled" else "restricted"
                // Only INTERRUPTION_FILTER_ALL counts as clear; the priority, alarms and none
                // filters all read restricted.
                diagnostics["doNotDisturb"] =
                    when (manager.currentInterruptionFilter) {
                        NotificationManager.INTERRUPTION_FILTER_ALL -> "clear"
                        NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "unknown"
                        else -> "restricted"
                    }
                val output = diagnostics.toMutableMap()
                val transport = RemoteNotifications.resolveTransport(activity)
                // The transport key is added only when a transport resolves.
                if (transport != null) output["transport"] = transport
                result.success(output)
            }
            "backgroundSettingsBrand" -> {
                // A vivo manufacturer or brand, or the iqoo brand, answers vivo; every other
                // device answers android.
                val isVivo =
                    Build.MANUFACTURER.equals("vivo", ignoreCase = true) || Build.BRAND.equals(
                        "vivo",
                        ignoreCase = true
                    ) || Build.BRAND.equals("iqoo", ignoreCase = true)
                result.success(if (isVivo) "vivo" else "android")
            }
            "openBackgroundSettings" -> {
                // Opens the app details screen. If starting it throws, false is returned instead
                // of an error.
                try {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.packageName)
                        )
                    )
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "openNotificationSettings" -> openNotificationSettings(
                call.argument<String>("target"),
                result
            )
            else -> result.notImplemented()
        }
    }

    // Opens the most specific settings screen for the target, falling back to broader screens.
    private fun openNotificationSettings(target: String?, result: MethodChannel.Result) {
        val details =
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.packageName)
            )
        // Below API 26 there is no app notification screen, so this falls back to the app details
        // intent.
        val notifications =
            if (Build.VERSION.SDK_INT >= 26) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else details
        val channel =
            when (target) {
                "localChannel" -> "planitpro"
                "remoteChannel" -> "planit_replies_approvals"
                else -> null
            }
        // Background and autostart go to app details, and doNotDisturb goes to sound settings.
        // Channel settings are used only on API 26+ for a target naming a channel that already
        // exists; every other case gets the notifications screen.
        val channelIntent =
            if (target == "background" || target == "autostart") details
            else if (target == "doNotDisturb") Intent(Settings.ACTION_SOUND_SETTINGS) else if (
                Build.VERSION.SDK_INT >= 26 &&
                    channel?.let {
                        activity.getSystemService(NotificationManager::class.java)
                            .getNotificationChannel(it) != null
                    } == true
            ) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channel)
            } else notifications
        // Tries each intent in order and stops at the first that starts, returning true; it
        // returns false only if all three throw. Example: remoteChannel with the channel not yet
        // created tries the notifications screen twice, then app details.
        result.success(
            listOf(channelIntent, notifications, details).any {
                try {
                    activity.startActivity(it)
                    true
                } catch (e: Exception) {
                    false
                }
            }
        )
    }
}
