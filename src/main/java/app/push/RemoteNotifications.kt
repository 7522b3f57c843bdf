/*
 * Bridges remote push messages between the platform push services and a Flutter method channel.
 * parseRemoteMessage validates every payload. showRemoteNotification then either forwards the
 * message to Dart, when the channel is ready, or posts a system notification whose tap intent
 * carries a random nonce keyed to the stored payload. handleLaunchIntent later resolves that nonce
 * (or an HMS intent extra), records it as pendingTap and forwards it. Every path shares one
 * SharedPreferences file holding the enabled flag, ownerId, dedup list, tokens and open payloads,
 * and each delivery checks enabled and ownerId against the message. Token handling follows
 * whichever transport resolveTransport picks, and every method-channel call is posted to the main
 * looper.
 */
package app.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.push.HmsMessaging
import com.solriza.planitearth.MainActivity
import com.solriza.planitearth.NotificationHelper
import com.solriza.planitearth.PrivacyConsentActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object RemoteNotifications {
    /**
     * Read again inside each posted block through ?., so a channel cleared between posting and
     * running is skipped rather than dereferenced.
     */
    @Volatile var channel: MethodChannel? = null
    var pendingResult: MethodChannel.Result? = null
    /**
     * Held weakly so this singleton does not keep the activity alive.
     */
    var activityRef = WeakReference<MainActivity?>(null)
    /**
     * Together with a non-null channel, this decides whether showRemoteNotification hands messages
     * to Dart instead of posting a system notification.
     */
    @Volatile var ready = false
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True only when app notifications are enabled, the replies channel (API 26+) is not switched
     * off, and on API 33+ the POST_NOTIFICATIONS permission is granted.
     */
    fun areNotificationsAllowed(context: ContextWrapper): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val repliesChannel =
                NotificationHelper.getRepliesChannel(
                    context.getSystemService(NotificationManager::class.java)
                )
            // A null channel compares unequal to IMPORTANCE_NONE, so a channel that does not exist
            // yet does not block delivery.
            if (repliesChannel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun clearRemoteNotifications(activity: MainActivity) {
        val manager = activity.getSystemService(NotificationManager::class.java)
        // Any tag starting with the prefix is matched, but cancel uses the exact tag, which is the
        // one showRemoteNotification posts with.
        manager.activeNotifications
            .filter { it.tag?.startsWith("planit_remote") == true }
            .forEach { manager.cancel("planit_remote", it.id) }
    }

    fun showRemoteNotification(service: Service, payload: JSONObject) {
        // Invalid payloads are dropped silently before any preference is touched.
        val message = parseRemoteMessage(payload) ?: return
        val preferences = service.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("enabled", false) ||
            preferences.getString("ownerId", "") != message["ownerId"] ||
            !areNotificationsAllowed(service)
        ) return
        // The same tag serves for deduplication and, through its hashCode, as the notification id,
        // so a repeat of one message replaces its notification instead of stacking.
        val tag = "${message["type"]}:${message["ownerId"]}:${message["targetId"]}:${message["messageId"]}"
        // A corrupt stored list is treated as empty rather than failing the delivery.
        val seen = runCatching { JSONArray(preferences.getString("seen", "[]")) }.getOrDefault(JSONArray())
        if ((0 until seen.length()).any { seen.optString(it) == tag }) return
        // Keeps only the newest 99 entries so the list stays at 100 with the new tag. With 100
        // stored, indices 1 through 99 are copied, then one tag is added.
        val nextSeen = JSONArray().apply { for (index in max(0, seen.length() - 99) until seen.length()) put(seen.optString(index)) }
        nextSeen.put(tag)
        // On this path the message goes straight to Dart, and the dedup list is only persisted
        // after a system notification is posted.
        if (ready && channel != null) {
            mainHandler.post { channel?.invokeMethod("notification", message) }
            return
        }
        createNotificationChannel(service)
        // The intent carries only this random key; the payload itself stays in preferences under
        // open.<nonce>.
        val nonce = UUID.randomUUID().toString()
        val editor = preferences.edit()
        // Trim stored open payloads down to 49 before adding this one.
        val stale = preferences.all.keys.filter { it.startsWith("open.") }
        // Removes keys in whatever order getAll returns them until 49 remain. With 60 stored, 11
        // are removed, and the new one makes 50.
        stale.take(max(0, stale.size - 49)).forEach(editor::remove)
        // commit is synchronous, so the payload is on disk before the notification can be tapped;
        // if the write fails, nothing is shown.
        if (!editor.putString("open.$nonce", payload.toString()).commit()) return
        val intent =
            Intent(service, PrivacyConsentActivity::class.java)
                .setAction("com.solriza.planitearth.REMOTE_NOTIFICATION_OPEN")
                .setData(Uri.parse("planit-notification://$nonce"))
                .putExtra("planitPushNonce", nonce)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent =
            PendingIntent.getActivity(
                service,
                nonce.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // alert may be an object with a body field or a plain value; a blank result posts nothing.
        val content = payload.opt("alert").let { if (it is JSONObject) it.optString("body") else it?.toString().orEmpty() }
        if (content.isBlank()) return
        val notification =
            NotificationCompat
                .Builder(service, "planit_replies_approvals")
                .setSmallIcon(2131230875)
                .setContentTitle(service.getString(2131755050))
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
        // Posted under the fixed tag that clearRemoteNotifications cancels.
        service.getSystemService(NotificationManager::class.java).notify("planit_remote", tag.hashCode(), notification)
        preferences.edit().putString("seen", nextSeen.toString()).commit()
    }

    /**
     * The flag is saved first, so later deliveries and token forwarding see it even if transport
     * setup below fails.
     */
    fun setRemoteEnabled(activity: MainActivity, enabled: Boolean) {
        activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .apply()
        val runningTransport = resolveTransport(activity) ?: return
        // HMS path: configures AGConnect parameters, turns off HMS auto-init and, when enabling,
        // requests a token on the HmsSupport executor.
        if (runningTransport == "hms") {
            val context = activity.applicationContext
            val config = AGConnectServicesConfig.fromContext(context)
            config.setParam("client/app_id", "YOUR_HMS_APP_ID")
            config.setParam("client/project_id", "YOUR_HMS_PROJECT_ID")
            config.setParam("client/package_name", context.packageName)
            HmsMessaging.getInstance(context).setAutoInitEnabled(false)
            if (enabled) {
                HmsSupport.executor.execute { HmsSupport.requestToken(context) }
            }
            return
        }
        try {
            // FCM auto-init follows the flag; when enabling, the token fetch result goes to
            // PushMethodHandler.
            FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
            if (enabled) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener(PushMethodHandler(activity))
            }
        } catch (e: Exception) {
            mainHandler.post {
            }
        }
    }

    fun createNotificationChannel(context: ContextWrapper) {
        // Channels only exist from API 26; re-creating an existing channel updates its name rather
        // than resetting user settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationHelper.createRepliesChannel(
                context.getString(2131755096)
            )
        )
    }

    fun handleLaunchIntent(activity: MainActivity, intent: Intent?) {
        // True only when HMS is the active transport, which is the only case that reads the
        // planitPush extra.
        val transport = resolveTransport(activity) == "hms"
        if (transport && intent?.hasExtra("planitPush") == true) {
            val rawPayload = intent.getStringExtra("planitPush") ?: return
            // Removing the extra means handling the same Intent object again does not repeat the
            // tap.
            intent.removeExtra("planitPush")
            val message =
                runCatching { parseRemoteMessage(JSONObject(rawPayload)) }.getOrNull() ?: return
            val preferences =
                activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
            if (!preferences.getBoolean("enabled", false) ||
                preferences.getString("ownerId", "") != message["ownerId"] ||
                !preferences.edit().putString("pendingTap", rawPayload).commit()
            ) return
            mainHandler.post {
                channel?.invokeMethod("notificationTap", message)
            }
            return
        }
        // Notification route: the action must match the one set on the intent built in
        // showRemoteNotification.
        if (intent?.action != "com.solriza.planitearth.REMOTE_NOTIFICATION_OPEN") return
        val nonce = intent.getStringExtra("planitPushNonce") ?: return
        val preferences = activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
        val rawPayload = preferences.getString("open.$nonce", null) ?: return
        // The stored payload is consumed on first use, so a second tap with the same nonce finds
        // nothing and returns.
        preferences.edit().remove("open.$nonce").apply()
        val message =
            runCatching { JSONObject(rawPayload) }
                .getOrNull()
                ?.let(RemoteNotifications::parseRemoteMessage) ?: return
        // Re-checked at tap time because the flag or owner may have changed since the notification
        // was posted.
        if (!preferences.getBoolean("enabled", false) ||
            preferences.getString("ownerId", "") != message["ownerId"]
        ) return
        preferences.edit().putString("pendingTap", rawPayload).apply()
        mainHandler.post { channel?.invokeMethod("notificationTap", message) }
    }

    /**
     * Returns a normalized map or null. Unknown type, wrong packageName, or malformed target,
     * message, owner or model ids all give null.
     */
    fun parseRemoteMessage(payload: JSONObject): LinkedHashMap<String, Any?>? {
        val type = payload.optString("type")
        if (type !in
            setOf(
                "feedback_reply",
                "ai_modeler_ready",
                "ai_locator_update",
                "model_approved",
                "model_review_result",
                "app_update",
                "content_update",
            )
        ) {
            return null
        }
        if (payload.optString("packageName") != "com.solriza.planitearth") return null
        val targetKey =
            when (type) {
                "feedback_reply" -> "ideaId"
                "ai_modeler_ready", "ai_locator_update" -> "conversationId"
                "app_update" -> "releaseId"
                "content_update" -> "contentId"
                else -> "markerId"
            }
        val targetId = payload.optString(targetKey)
        // Update types need exactly 32 lowercase hex characters. Such a value also passes the
        // general 1–32 alphanumeric check below.
        if ((type == "app_update" || type == "content_update") &&
            !targetId.matches(Regex("""^[a-f0-9]{32}$"""))
        ) return null
        val messageId = payload.optString("messageId")
        val ownerId = payload.optString("ownerId")
        if (!targetId.matches(Regex("""^[A-Za-z0-9]{1,32}$""")) ||
            messageId.isBlank() ||
            messageId.length > 128 ||
            ownerId.isBlank() ||
            ownerId.length > 128
        ) return null
        val message =
            linkedMapOf<String, Any?>(
                "type" to type,
                targetKey to targetId,
                "targetId" to targetId,
                "messageId" to messageId,
                "ownerId" to ownerId,
                "packageName" to "com.solriza.planitearth",
            )
        // Because of the type set checked above, only model_approved and model_review_result reach
        // here, and they also require a valid modelId.
        if (type != "feedback_reply" &&
            type != "ai_modeler_ready" &&
            type != "ai_locator_update" &&
            type != "app_update" &&
            type != "content_update"
        ) {
            val modelId = payload.optString("modelId")
            if (!modelId.matches(Regex("""^[A-Za-z0-9]{1,32}$"""))) return null
            message["modelId"] = modelId
        }
        return message
    }

    /**
     * Tokens from a transport other than the current one are ignored. Each token is saved under
     * token.<transport>, and the transport name is recorded.
     */
    fun storeToken(context: Context, token: String, transport: String) {
        if (resolveTransport(context) != transport) return
        context.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE).edit()
            .putString("token.$transport", token)
            .putString("transport", transport)
            .apply()
        // Stored even while disabled, but forwarded to Dart only when enabled.
        if (!context
                .getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
                .getBoolean("enabled", false)
        ) return
        mainHandler.post {
            channel?.invokeMethod(
                "token",
                linkedMapOf(
                    "token" to token,
                    "environment" to "production",
                    "transport" to transport,
                ).apply {
                    if (transport == "fcm") {
                        // Omitted when Firebase is not initialized, since getInstance throwing is
                        // caught here.
                        val senderId =
                            runCatching { FirebaseApp.getInstance().options.gcmSenderId }.getOrNull()
                        senderId?.let { put("senderId", it) }
                    }
                },
            )
        }
    }

    /**
     * Google Play services wins when available; HMS is tried only otherwise. Any exception from
     * either check counts as unavailable, and null means no transport.
     */
    fun resolveTransport(context: Context): String? {
        if (runCatching {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                    ConnectionResult.SUCCESS
            }.getOrDefault(false)) return "fcm"
        if ("YOUR_HMS_APP_ID".isNotBlank() &&
            runCatching {
                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0
            }.getOrDefault(false)
        ) return "hms"
        return null
    }

    fun getPushStatus(activity: MainActivity): LinkedHashMap<String, Any?> {
        val preferences =
            activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
        // Both flags and the transport are recomputed by separate resolveTransport calls rather
        // than shared.
        val allowed = resolveTransport(activity) != null && areNotificationsAllowed(activity)
        val available = resolveTransport(activity) != null
        // Reads the stored installation identity, or creates and persists a new one.
        val identity =
            synchronized(this) {
                run {
                    val file = AtomicFile(File(activity.noBackupFilesDir, "feedback_push_identity.json"))
                    // Any read or parse failure, or malformed values, falls through to generating
                    // a new identity.
                    runCatching {
                        val stored = JSONObject(file.readFully().decodeToString())
                        if (stored.optString("installationId").matches(Regex("^[a-f0-9]{32}$")) &&
                            stored.optString("deviceSecret").matches(Regex("^[a-f0-9]{64}$"))
                        ) {
                            return@run stored
                        }
                    }
                    // 16 random bytes give 32 hex characters and 32 bytes give 64, matching the
                    // patterns checked on read.
                    SecureRandom().let { random ->
                        JSONObject()
                            .put("installationId", ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) })
                            .put("deviceSecret", ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) })
                            .also { next ->
                                val output = file.startWrite()
                                try {
                                    output.write(next.toString().toByteArray())
                                    file.finishWrite(output)
                                } catch (error: Exception) {
                                    // failWrite discards the partial write and keeps the previous
                                    // file; the error is rethrown so no unsaved identity is
                                    // returned.
                                    file.failWrite(output)
                                    throw error
                                }
                            }
                    }
                }
            }
        val result =
            linkedMapOf<String, Any?>(
                "authorized" to allowed,
                "available" to available,
                "environment" to "production",
                "installationId" to identity.getString("installationId"),
                "deviceSecret" to identity.getString("deviceSecret"),
            )
        val transport = resolveTransport(activity)
        transport?.let { result["transport"] = it }
        // Looks up token.<transport>. For fcm only, it falls back to the unsuffixed token key
        // while storeToken has never recorded a transport.
        transport
            ?.let {
                preferences.getString("token.$it", null)
                    ?: if (it == "fcm" && !preferences.contains("transport")) preferences.getString("token", null) else null
            }
            ?.let { result["token"] = it }
        if (transport == "fcm") {
            runCatching { FirebaseApp.getInstance().options.gcmSenderId }.getOrNull()?.let { result["senderId"] = it }
        }
        // A stored tap that no longer validates is reported as an empty map, and unparsable JSON
        // omits the key; pendingTap is not cleared here.
        preferences.getString("pendingTap", null)?.let {
            runCatching { parseRemoteMessage(JSONObject(it)) ?: emptyMap<String, Any?>() }.onSuccess { result["pendingTap"] = it }
        }
        return result
    }
}
