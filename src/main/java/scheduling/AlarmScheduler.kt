package scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.json.JSONArray

/**
 * The scheduled widget updates of one provider, keyed by its class name: the times are kept in
 * InternalHomeWidgetPreferences and the earliest one is set as an alarm that sends the provider
 * an update for all its widgets.
 */
object AlarmScheduler {
    private fun prefs(context: Context) =
        context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE)

    private fun updateIntent(context: Context, key: String): PendingIntent {
        val provider = ComponentName(context.packageName, key)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(provider))
        return PendingIntent.getBroadcast(context, key.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun storeTimes(context: Context, key: String, times: List<Long>) {
        prefs(context).edit().putString("scheduledUpdates.$key", JSONArray(times).toString()).apply()
    }

    fun schedule(context: Context, key: String, times: List<Long>) {
        val first = times.minOrNull() ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.RTC, first, updateIntent(context, key))
    }

    fun cancel(context: Context, key: String) {
        prefs(context).edit().remove("scheduledUpdates.$key").apply()
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(updateIntent(context, key))
    }
}
