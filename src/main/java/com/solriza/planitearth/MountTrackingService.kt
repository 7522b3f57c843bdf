/*
 * Keeps mount tracking running as a foreground service while holding a partial wake lock, so the
 * CPU stays awake with the screen off. Each start posts an ongoing notification whose title and
 * text come from the intent extras, falling back to defaults when they are missing or empty. The
 * stop action or onDestroy releases the wake lock and removes the notification.
 */
package com.solriza.planitearth

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.dexterous.flutterlocalnotifications.a_2
import com.mapbox.common.f_2

class MountTrackingService : Service() {
  /**
   * Held from the first non-stop start until stop or destroy; null when no lock is held.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "com.solriza.planitearth.MOUNT_TRACKING_STOP") {
      // The lock is released before the service stops, so it is let go even if onDestroy runs
      // later.
      releaseWakeLock()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    val title = intent?.getStringExtra("title")
    val text = intent?.getStringExtra("text")
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationHelper.prepareChannel()
      val channel = NotificationHelper.createMountTrackingChannel()
      NotificationHelper.setMountTrackingDescription(channel)
      a_2.B(channel)
      manager.createNotificationChannel(channel)
    }
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    launch?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    val contentIntent = launch?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    val notification =
      NotificationHelper.mountTrackingBuilder(this)
        .setContentTitle(title.takeUnless { it.isNullOrEmpty() } ?: "Mount tracking active")
        .setContentText(
          text.takeUnless { it.isNullOrEmpty() } ?:
            "PlanIt Earth is controlling the mount and camera")
        .setSmallIcon(android.R.drawable.ic_menu_compass)
        .setOngoing(true).apply { contentIntent?.let(::setContentIntent) }.build()
    // Below API 29 the service enters the foreground directly under its fixed notification id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      f_2.t(this, notification)
    else startForeground(NOTIFICATION_ID, notification)
    // Repeated starts update the notification but keep the held lock instead of acquiring a second
    // one; acquire with no timeout holds it until releaseWakeLock.
    if (wakeLock?.isHeld != true) {
      wakeLock =
        (getSystemService(POWER_SERVICE) as PowerManager)
          .newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "PlanItEarth:MountTracking",
          )
          .also { it.acquire() }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    releaseWakeLock()
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  /**
   * Clearing the field makes a second call, such as onDestroy after the stop action, do nothing.
   */
  private fun releaseWakeLock() {
    wakeLock?.let { if (it.isHeld) it.release() }
    wakeLock = null
  }

  private companion object { const val NOTIFICATION_ID = 4714 }
}
