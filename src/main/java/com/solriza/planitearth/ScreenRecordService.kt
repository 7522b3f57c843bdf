/*
 * Records the screen into an MP4 file as a foreground service. A START_RECORD intent carries the
 * capture grant and the geometry; the start outcome goes to onStopped. A STOP_RECORD intent, or the
 * projection ending, stops the recorder and hands the file path to pendingStopResult.
 */
package com.solriza.planitearth

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder

class ScreenRecordService : Service() {
  var projection: MediaProjection? = null
  var display: VirtualDisplay? = null
  var recorder: MediaRecorder? = null
  var outputPath: String? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "com.solriza.planitearth.STOP_RECORD") {
      stopRecording()
      return START_NOT_STICKY
    }
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationHelper.createArRecordChannel()
    NotificationHelper.setArRecordLockscreenVisibility(channel)
    manager.createNotificationChannel(channel)
    val notification =
      NotificationHelper.arRecordBuilder(this)
        .setContentTitle("Recording the screen")
        .setSmallIcon(android.R.drawable.presence_video_online)
        .setOngoing(true)
        .build()
    // The projection may only be made once the service is in the foreground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    val started = try {
      startRecording(intent)
      true
    } catch (error: Throwable) {
      android.util.Log.w("ScreenRecord", "could not start recording", error)
      release()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      false
    }
    onStopped?.invoke(started)
    onStopped = null
    return START_NOT_STICKY
  }

  private fun startRecording(intent: Intent?) {
    val data = requireNotNull(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent?.getParcelableExtra("resultData", Intent::class.java)
      else @Suppress("DEPRECATION") intent?.getParcelableExtra<Intent>("resultData"))
    val path = requireNotNull(intent?.getStringExtra("outputPath"))
    val width = intent!!.getIntExtra("width", 720)
    val height = intent.getIntExtra("height", 1280)
    val media = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()).apply {
      setVideoSource(MediaRecorder.VideoSource.SURFACE)
      setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      setVideoEncoder(MediaRecorder.VideoEncoder.H264)
      setVideoSize(width, height)
      setVideoFrameRate(30)
      setVideoEncodingBitRate(8_000_000)
      setOutputFile(path)
      prepare()
    }
    recorder = media
    outputPath = path
    val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val grant = requireNotNull(manager.getMediaProjection(intent.getIntExtra("resultCode", Activity.RESULT_CANCELED), data))
    projection = grant
    grant.registerCallback(ScreenRecordStopCallback(this), null)
    display = grant.createVirtualDisplay(
      "planit_ar_record", width, height, intent.getIntExtra("density", 320),
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, media.surface, null, null,
    )
    media.start()
  }

  /** Stops a running recording and answers the pending stop with its file, or null without one. */
  fun stopRecording() {
    // Taken first: stopping the projection below calls back into this method.
    val reply = pendingStopResult
    pendingStopResult = null
    val path = if (recorder != null) outputPath else null
    val saved = runCatching { recorder?.stop() }.isSuccess
    release()
    reply?.invoke(if (saved) path else null)
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun release() {
    runCatching { recorder?.release() }
    recorder = null
    display?.release()
    display = null
    val grant = projection
    projection = null
    grant?.stop()
  }

  override fun onDestroy() {
    release()
    super.onDestroy()
  }

  companion object {
    private const val NOTIFICATION_ID = 4715

    /** Answers Dart's startRecording once the recording has begun (true) or could not (false). */
    @JvmStatic var onStopped: ((Boolean) -> Unit)? = null

    /** Answers Dart's stopRecording with the recorded file's path. */
    @JvmStatic var pendingStopResult: ((String?) -> Unit)? = null

    @JvmField val dispatchLambda: DispatchLambda? = null
  }
}
