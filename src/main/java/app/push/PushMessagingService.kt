package app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/** Receives FCM messages and tokens: a message is shown (or handed to Dart), a token is stored. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        RemoteNotifications.showRemoteNotification(this, JSONObject(message.data as Map<*, *>))
    }

    override fun onNewToken(token: String) {
        RemoteNotifications.storeToken(this, token, "fcm")
    }
}
