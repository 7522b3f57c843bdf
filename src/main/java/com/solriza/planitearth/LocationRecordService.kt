/*
 * Runs a foreground service with an ongoing notification while a track is recorded. A start with
 * the stop action removes the notification and stops the service; any other start creates the
 * channel and posts the notification, whose text names the activity extra when it is present and
 * whose tap brings the app's launch activity forward.
 */
package com.solriza.planitearth

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.dexterous.flutterlocalnotifications.a_2
import com.mapbox.common.f_2

class LocationRecordService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Returns START_NOT_STICKY, so the system does not recreate the service after the stop.
    if (intent?.action == "com.solriza.planitearth.LOCATION_RECORD_STOP") {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    val activity = intent?.getStringExtra("activity")
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationHelper.prepareChannel()
      val channel = NotificationHelper.createTrackRecordingChannel()
      NotificationHelper.setTrackRecordingDescription(channel)
      a_2.B(channel)
      manager.createNotificationChannel(channel)
    }
    // getLaunchIntentForPackage can return null; the notification then has no tap action.
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    launch?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    val contentIntent = launch?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    val notification =
      NotificationHelper.trackRecordingBuilder(this)
        .setContentTitle("Recording a track")
        .setContentText(
          if (activity.isNullOrEmpty()) "PlanIt Earth is following your location" else "PlanIt Earth is following your $activity")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setOngoing(true).apply { contentIntent?.let(::setContentIntent) }.build()
    // Below API 29 the service enters the foreground directly under its fixed notification id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      f_2.s(
        this,
        notification,
      )
    else startForeground(NOTIFICATION_ID, notification)
    // Not recreated by the system if the process is killed; only an explicit start brings it back.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private companion object {
    const val NOTIFICATION_ID = 4711
  }
}
