package app.push

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import org.json.JSONObject

/** Receives HMS push messages and tokens, as PushMessagingService does for FCM. */
class HmsPushService : HmsMessageService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val payload = runCatching { JSONObject(message.data) }.getOrNull() ?: return
        RemoteNotifications.showRemoteNotification(this, payload)
    }

    override fun onNewToken(token: String) {
        RemoteNotifications.storeToken(this, token, "hms")
    }
}
