/*
 * Runs a foreground service whose only job is to keep an ongoing, low-importance reminder
 * notification visible and able to reopen the app. Each start command either stops the service
 * (stop action) or rebuilds the notification from optional title and text extras. It then calls
 * startForeground again with the same id, so repeated starts update one notification rather than
 * adding more. Nothing binds to it, and the system does not restart it after killing it.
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

class EclipseReminderService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The stop action removes the notification before stopping, so no ongoing notice is left
    // behind.
    if (intent?.action == ACTION_STOP) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    val title = intent?.getStringExtra(EXTRA_TITLE)
    val text = intent?.getStringExtra(EXTRA_TEXT)
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from Android 8.0; creating one again with an existing id just updates
    // it, so repeating this on every start keeps a single channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(NotificationChannel("planit_eclipse", "Eclipse reminders", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Keeps eclipse reminders alive"
      })
    }
    // Tapping opens the app's launcher activity; if the package has no launch intent, the
    // notification simply has no tap action.
    val open =
      packageManager.getLaunchIntentForPackage(packageName)?.apply {
        this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
      }
    val pending =
      open?.let {
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }
    val notification =
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "planit_eclipse") else Notification.Builder(this))
        .setContentTitle(title?.takeIf { it.isNotEmpty() } ?: "Eclipse reminders on")
        .setContentText(text?.takeIf { it.isNotEmpty() } ?: "PlanIt Earth will beep before each exposure change")
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setOngoing(true)
        .apply { pending?.let { setContentIntent(it) } }
        .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val ACTION_STOP = "com.solriza.planitearth.ECLIPSE_REMINDER_STOP"
    private const val EXTRA_TEXT = "text"
    private const val EXTRA_TITLE = "title"
    private const val NOTIFICATION_ID = 4713
  }
}
