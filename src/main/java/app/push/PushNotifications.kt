/*
 * Receives remote push payloads, validates them, and either hands them to Flutter over a method
 * channel or shows a native notification whose tap is later routed back to Flutter. State lives in
 * one private shared-preferences file: the enabled flag and ownerId that gate delivery, a bounded
 * list of presented identities, per-nonce payloads awaiting a tap, the pending tap and
 * per-transport tokens. parsePushPayload validates payloads on receipt, on tap and when status is
 * reported. Transport is chosen per call by getAvailableTransport, preferring Play services (FCM)
 * over HMS, and every Flutter call is posted to the main thread through mainHandler.
 */
package app.push

import a5.H_2
import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.push.HmsMessaging
import com.solriza.planitearth.MainActivity
import com.solriza.planitearth.PrivacyConsentActivity
import com.solriza.planitearth.R
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Remote push notifications delivered through FCM or HMS and passed on to Flutter. */
object PushNotifications {
    /**
     * Main-looper handler that runs channel calls on the main thread even when the caller runs on
     * another thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read again inside each posted block rather than captured, so a channel cleared before the
     * block runs is honoured; while it is null, Flutter calls are skipped.
     */
    @JvmField
    @Volatile
    var flutterChannel: MethodChannel? = null

    /**
     * Only when this is true and flutterChannel is set does showRemoteNotification take the
     * Flutter path; otherwise payloads are presented natively.
     */
    @JvmField
    @Volatile
    var channelReady = false

    @JvmField
    var pendingResult: MethodChannel.Result? = null

    @JvmField
    var activityRef: WeakReference<MainActivity?> = WeakReference<MainActivity?>(null)

    /**
     * Preference file holding the keys enabled, ownerId, seen, open.<nonce>, pendingTap,
     * transport, token.<transport> and the legacy token key.
     */
    private const val PUSH_PREFS = "planit_remote_notifications"

    @JvmStatic
    fun createNotificationChannel(context: ContextWrapper) {
        // Notification channels only exist from API 26, and the channel must exist before a native
        // notification is posted on them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(
                        "planit_replies_approvals",
                        context.getString(R.string.push_channel_replies_approvals),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
        }
    }

    @JvmStatic
    fun showRemoteNotification(context: Service, payload: JSONObject) {
        // Invalid payloads are dropped before any preference is read.
        val fields = parsePushPayload(payload) ?: return
        val prefs = context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", false)) return
        // An empty stored ownerId never matches, because parsePushPayload rejects blank owner ids.
        if (prefs.getString("ownerId", "") != fields["ownerId"]) return
        if (!isNotificationsAllowed(context)) return
        // The identity serves as the dedupe key, and its hash is also the notification id.
        val identity = "${fields["type"]}:${fields["ownerId"]}:${fields["targetId"]}:${fields["messageId"]}"
        // A corrupt stored list is treated as empty rather than blocking delivery.
        val seen = runCatching { JSONArray(prefs.getString("seen", "[]") ?: "[]") }.getOrDefault(JSONArray())
        val alreadyPresented = (0 until seen.length()).any { seen.optString(it) == identity }
        if (alreadyPresented) return
        val nextSeen = JSONArray()
        // Copies only the newest 99 identities, so the list stays at 100 once the new one is
        // added; with 120 stored entries, indices 21 through 119 are copied.
        for (index in maxOf(0, seen.length() - 99) until seen.length()) nextSeen.put(seen.optString(index))
        nextSeen.put(identity)
        // When the Flutter channel is ready, Flutter decides whether the notification is presented.
        val readyChannel = flutterChannel
        if (channelReady && readyChannel != null) {
            mainHandler.post {
                val channel = flutterChannel ?: return@post
                channel.invokeMethod("notificationReceived", fields, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // Only an explicit "present" reply records the identity as seen; any other
                        // reply, an error or a missing handler leaves it unrecorded, so a
                        // redelivery is offered again.
                        if (result == "present") {
                            prefs.edit().putString("seen", nextSeen.toString()).commit()
                        }
                    }

                    override fun error(code: String, message: String?, details: Any?) = Unit

                    override fun notImplemented() = Unit
                })
            }
            return
        }
        // Otherwise present it natively; the payload is kept under a nonce until the notification is tapped.
        createNotificationChannel(context)
        // A fresh random nonce keys the stored payload, so the tap intent carries only the nonce.
        val nonce = UUID.randomUUID().toString()
        val editor = prefs.edit()
        // Prunes open.* entries down to 49 before adding one, capping stored taps at 50; with 55
        // keys, 6 are removed in the key set's iteration order, all in the same commit as the new
        // entry.
        val openKeys = prefs.all.keys.filter { it.startsWith("open.") }
        val staleOpens = openKeys.size - 49
        openKeys.take(maxOf(0, staleOpens)).forEach { editor.remove(it) }
        // A failed commit aborts, since a tap would then have no payload to find.
        if (!editor.putString("open.$nonce", payload.toString()).commit()) return
        // Distinct data URIs keep each intent distinct; CLEAR_TOP with SINGLE_TOP reuses an
        // existing activity instance instead of stacking a new one.
        val openIntent = Intent(context, PrivacyConsentActivity::class.java)
            .setAction("com.solriza.planitearth.REMOTE_NOTIFICATION_OPEN")
            .setData(Uri.parse("planit-notification://$nonce"))
            .putExtra("planitPushNonce", nonce)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is taken from the nonce hash, and FLAG_IMMUTABLE is required for
        // PendingIntents on API 31 and later.
        val contentIntent = PendingIntent.getActivity(
            context,
            nonce.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alert = payload.opt("alert")
        // alert may be an object carrying a body field or a plain value; a missing alert gives an
        // empty body.
        val body = when (alert) {
            is JSONObject -> alert.optString("body")
            else -> alert?.toString().orEmpty()
        }
        // A blank body posts nothing and leaves the identity unrecorded.
        if (body.isBlank()) return
        val generic = NotificationCompat.Builder(context, "planit_replies_approvals")
            .setSmallIcon(R.drawable.ic_stat_android_push)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val manager = context.getSystemService(NotificationManager::class.java)
        // The tag is what cancelRemoteNotifications filters on; the same identity yields the same
        // id and replaces the earlier notification.
        manager.notify("planit_remote", identity.hashCode(), generic)
        // Seen is written only after the notification is posted, so every earlier return keeps the
        // payload eligible for redelivery.
        prefs.edit().putString("seen", nextSeen.toString()).commit()
    }

    @JvmStatic
    fun parsePushPayload(payload: JSONObject): LinkedHashMap<String, String>? {
        val type = payload.optString("type")
        // Seven types are accepted; any other value, including a missing type, returns null.
        if (type != "feedback_reply" && type != "ai_modeler_ready" && type != "ai_locator_update" && type != "model_approved" && type != "model_review_result" && type != "app_update" && type != "content_update") return null
        // Only payloads addressed to this app are accepted.
        if (payload.optString("packageName") != "com.solriza.planitearth") return null
        // Each type names its target under its own key; model_approved and model_review_result
        // fall through to markerId.
        val targetKey = when (type) {
            "ai_modeler_ready", "ai_locator_update" -> "conversationId"
            "feedback_reply" -> "ideaId"
            "app_update" -> "releaseId"
            "content_update" -> "contentId"
            else -> "markerId"
        }
        val target = payload.optString(targetKey)
        val updateId = Regex("^[a-f0-9]{32}$")
        // Update targets must be exactly 32 lowercase hex characters, which also satisfies the
        // alphanumeric check below.
        if ((type == "app_update" || type == "content_update") && !updateId.matches(target)) return null
        val messageId = payload.optString("messageId")
        val ownerId = payload.optString("ownerId")
        // Identifiers must be short and alphanumeric before they are passed on.
        val safeIdentifier = Regex("^[A-Za-z0-9]{1,32}$")
        // The target must be 1 to 32 ASCII letters or digits; messageId and ownerId only need to
        // be non-blank and at most 128 characters.
        if (!safeIdentifier.matches(target) || messageId.isNullOrBlank() || messageId.length > 128 || ownerId.isNullOrBlank() || ownerId.length > 128) return null
        // The target appears both under its type-specific key and as targetId, which
        // showRemoteNotification builds its identity from.
        return linkedMapOf(
            "type" to type,
            targetKey to target,
            "targetId" to target,
            "messageId" to messageId,
            "ownerId" to ownerId,
            "packageName" to "com.solriza.planitearth"
        ).also {
            // Only the two model types continue past here, and they must carry a valid modelId.
            if (type == "feedback_reply" || type == "ai_modeler_ready" || type == "ai_locator_update" || type == "app_update" || type == "content_update") return@also
            val modelId = payload.optString("modelId")
            // Because also is inline, this return null leaves parsePushPayload itself and discards
            // the map.
            if (!safeIdentifier.matches(modelId)) return null
            it["modelId"] = modelId
        }
    }

    @JvmStatic
    fun handleLaunchIntent(activity: MainActivity, intent: Intent?) {
        // With HMS the tapped payload arrives as the "planitPush" extra.
        if (getAvailableTransport(activity) == "hms" && intent != null && intent.hasExtra("planitPush")) {
            val payloadString = intent.getStringExtra("planitPush") ?: return
            // Removing the extra stops the same intent from raising a second tap if it is handled
            // again.
            intent.removeExtra("planitPush")
            // Both a JSON error and an invalid payload end in null and stop here.
            val fields = runCatching { JSONObject(payloadString) }.mapCatching(::parsePushPayload).getOrNull() ?: return
            val prefs = activity.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean("enabled", false) || prefs.getString("ownerId", "") != fields["ownerId"]) return
            // pendingTap is committed before Flutter is told, so getPushStatus can still report
            // the tap if no channel is attached yet.
            if (!prefs.edit().putString("pendingTap", payloadString).commit()) return
            mainHandler.post {
                flutterChannel?.invokeMethod("notificationTapped", fields)
            }
            return
        }
        // Native taps carry only the nonce; the payload itself is looked up in preferences.
        if (intent?.action != "com.solriza.planitearth.REMOTE_NOTIFICATION_OPEN") return
        val nonce = intent.getStringExtra("planitPushNonce") ?: return
        val prefs = activity.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
        val payloadString = prefs.getString("open.$nonce", null) ?: return
        // The entry is removed straight away, so each nonce opens its payload at most once.
        prefs.edit().remove("open.$nonce").apply()
        val payload = runCatching { JSONObject(payloadString) }.getOrNull() ?: return
        val fields = parsePushPayload(payload) ?: return
        // The gates are checked again at tap time, since notifications may have been disabled or
        // the owner changed after the notification was shown.
        if (!prefs.getBoolean("enabled", false) || prefs.getString("ownerId", "") != fields["ownerId"]) return
        prefs.edit().putString("pendingTap", payloadString).apply()
        mainHandler.post {
            flutterChannel?.invokeMethod("notificationTapped", fields)
        }
    }

    @JvmStatic
    fun setNotificationsEnabled(activity: MainActivity, enabled: Boolean) {
        // The flag is written first, so showRemoteNotification and storeToken see it even if the
        // transport calls below fail.
        activity.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply()
        when (getAvailableTransport(activity)) {
            "fcm" -> try {
                // FCM auto-init follows the flag; on enable, the current token is fetched and
                // forwarded through storeToken.
                FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
                if (enabled) {
                    FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) task.result?.let { storeToken(activity, it, "fcm") }
                        }
                }
            } catch (error: Exception) {
                // Any failure is reported to Flutter as a tokenRefresh with no payload.
                mainHandler.post { flutterChannel?.invokeMethod("tokenRefresh", null) }
            }

            "hms" -> {
                val appContext = activity.applicationContext
                // Supply the HMS client settings at runtime.
                val config = s7.a_2.d(appContext) as t7.c_2
                config.h.put(H_2.a("client/app_id"), "YOUR_HMS_APP_ID")
                config.h.put(H_2.a("client/project_id"), "YOUR_HMS_PROJECT_ID")
                config.h.put(H_2.a("client/package_name"), appContext.packageName)
                // HMS auto-init stays off whether enabling or disabling; a token is requested on
                // HmsPush's executor only when enabling.
                HmsMessaging.getInstance(appContext).isAutoInitEnabled = false
                if (enabled) HmsPush.executor.execute { HmsPush.requestToken(appContext) }
            }
        }
    }

    @JvmStatic
    fun storeToken(context: Context, value: String, transport: String) {
        // Tokens from a transport other than the current one are ignored, such as an HMS callback
        // on a device where Play services now answers.
        if (getAvailableTransport(context) != transport) return
        // The token is stored even while disabled so getPushStatus can report it; Flutter is
        // notified only when enabled.
        context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit()
            .putString("token.$transport", value)
            .putString("transport", transport).apply()
        if (!context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)) return
        val payload = linkedMapOf<String, String?>("token" to value, "environment" to "production", "transport" to transport)
        // senderId is added for FCM when FirebaseApp can be read; a failure just leaves it out.
        if (transport == "fcm") runCatching { FirebaseApp.getInstance().options.gcmSenderId }.getOrNull()?.let { payload["senderId"] = it }
        mainHandler.post { flutterChannel?.invokeMethod("tokenRefresh", payload) }
    }

    @JvmStatic
    fun isNotificationsAllowed(context: ContextWrapper): Boolean {
        // Three gates apply: app-level notifications on, the channel not set to none, and
        // POST_NOTIFICATIONS granted on API 33 and later.
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel(
                "planit_replies_approvals"
            )
            // A channel that has not been created yet counts as allowed.
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun cancelRemoteNotifications(activity: MainActivity) {
        val manager = activity.getSystemService(NotificationManager::class.java)
        // Notifications whose tag starts with planit_remote are each cancelled using the tag
        // showRemoteNotification posts with and their id.
        manager.activeNotifications
            .filter { it.tag?.startsWith("planit_remote") == true }
            .forEach { manager.cancel("planit_remote", it.id) }
    }

    @JvmStatic
    fun getAvailableTransport(context: Context): String? = when {
        // FCM wins whenever Play services reports SUCCESS; any exception counts as unavailable
        // through SERVICE_INVALID, HMS is tried only after that, and null means neither can be
        // used.
        runCatching { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) }
            .getOrDefault(ConnectionResult.SERVICE_INVALID) == ConnectionResult.SUCCESS -> "fcm"

        "YOUR_HMS_APP_ID".isNotBlank() && runCatching {
            HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
        }.getOrDefault(ConnectionResult.SERVICE_INVALID) == ConnectionResult.SUCCESS -> "hms"

        else -> null
    }

    /**
     * Builds the status map Flutter reads: availability, permission, identity, transport, token,
     * sender id and any pending tap.
     */
    fun getPushStatus(activity: MainActivity): LinkedHashMap<String, Any?> {
        val prefs = activity.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
        // authorized requires both a usable transport and isNotificationsAllowed.
        val status = linkedMapOf<String, Any?>(
            "authorized" to (getAvailableTransport(activity) != null && isNotificationsAllowed(activity)),
            "available" to (getAvailableTransport(activity) != null),
            "environment" to "production"
        )
        val transport = getAvailableTransport(activity)
        // A random installation id and device secret in no-backup storage, recreated when missing or malformed.
        val identity = synchronized(this) {
            val file = AtomicFile(File(activity.noBackupFilesDir, "feedback_push_identity.json"))
            try {
                val stored = JSONObject(String(file.readFully(), Charsets.UTF_8))
                // Both fields must be lowercase hex of exactly 32 and 64 characters; anything else
                // causes the file to be replaced.
                if (Regex("^[a-f0-9]{32}$").matches(stored.optString("installationId")) &&
                    Regex("^[a-f0-9]{64}$").matches(stored.optString("deviceSecret"))
                ) {
                    return@synchronized stored
                }
            } catch (e: Exception) {
                // Unreadable identity: a new one is created below.
            }
            val random = SecureRandom()
            // 16 random bytes become 32 hex characters and 32 bytes become 64, matching the checks
            // above.
            val installationId = ByteArray(16)
            random.nextBytes(installationId)
            val deviceSecret = ByteArray(32)
            random.nextBytes(deviceSecret)
            val created = JSONObject()
                .put("installationId", installationId.joinToString("") { "%02x".format(it) })
                .put("deviceSecret", deviceSecret.joinToString("") { "%02x".format(it) })
            val stream = file.startWrite()
            try {
                stream.write(created.toString().toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite discards the partial write, and the rethrow makes getPushStatus fail
                // rather than return an identity that was never saved.
                file.failWrite(stream)
                throw e
            }
            created
        }
        status["installationId"] = identity.getString("installationId")
        status["deviceSecret"] = identity.getString("deviceSecret")
        transport?.let { status["transport"] = it }
        transport?.let { transport ->
            activity.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).getString("token.$transport", null)
                // Fall back to the legacy "token" key for FCM while no transport has been stored.
                ?: run {
                    // The legacy token key is used only for FCM and only while storeToken has
                    // never written transport.
                    if (transport == "fcm" && !activity.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).contains("transport")) {
                        activity.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).getString("token", null)
                    } else {
                        null
                    }
                }
        }?.let { status["token"] = it }
        if (transport == "fcm") runCatching { FirebaseApp.getInstance().options.gcmSenderId }.getOrNull()?.let { status["senderId"] = it }
        prefs.getString("pendingTap", null)?.let {
            // A stored tap that no longer validates is reported as an empty map, unparsable JSON
            // leaves pendingTap absent, and the stored tap is not cleared here.
            runCatching { status["pendingTap"] = parsePushPayload(JSONObject(it)) ?: emptyMap<String, String>() }
        }
        return status
    }
}
