/*
 * Keeps the airplane alert running as a foreground service with an ongoing notification, whose
 * title and text come from the start intent. Dart hears through onEvent when the alert starts and
 * when it ends, whether by the stop action or by the system.
 */
package com.solriza.planitearth

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class AirplaneAlertService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "com.solriza.planitearth.AIRPLANE_ALERT_STOP") {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    val title = intent?.getStringExtra("title")
    val text = intent?.getStringExtra("text")
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel("planit_airplane_alert", "Airplane alerts", NotificationManager.IMPORTANCE_LOW))
    val open = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }
    val pending = open?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    val notification =
      Notification.Builder(this, "planit_airplane_alert")
        .setContentTitle(title?.takeIf { it.isNotEmpty() } ?: "Airplane alert on")
        .setContentText(text?.takeIf { it.isNotEmpty() } ?: "PlanIt Earth is watching for airplanes")
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setOngoing(true)
        .apply { pending?.let { setContentIntent(it) } }
        .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    onEvent?.invoke(mapOf("event" to "started", "title" to title, "text" to text))
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    onEvent?.invoke(mapOf("event" to "stopped"))
    super.onDestroy()
  }

  companion object {
    private const val NOTIFICATION_ID = 4712

    /** Set by MainActivity while its engine is up; receives each event for Dart. */
    @JvmStatic var onEvent: ((Map<String, Any?>) -> Unit)? = null
  }
}
