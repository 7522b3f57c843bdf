package app.push

import android.content.Context
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.solriza.planitearth.BackgroundTask
import com.solriza.planitearth.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import push.PushDispatch

/** HMS push work that blocks, run on one background thread. */
object HmsSupport {
    val executor = Executors.newSingleThreadExecutor()

    /** Asks HMS for the push token of the configured app and stores it. */
    fun requestToken(context: Context) {
        val appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id")
        val token = runCatching { HmsInstanceId.getInstance(context).getToken(appId, "HCM") }.getOrNull()
        if (!token.isNullOrBlank()) RemoteNotifications.storeToken(context, token, "hms")
    }

    /** Binds the HMS profile to the new owner id (empty to unbind); the result is answered when done. */
    fun setOwnerId(activity: MainActivity, ownerId: String, result: MethodChannel.Result) {
        val preferences = activity.getSharedPreferences("planit_remote_notifications", Context.MODE_PRIVATE)
        executor.execute(
            BackgroundTask(preferences, ownerId, activity.applicationContext, PushDispatch.generation.incrementAndGet(), result, 5)
        )
    }
}
