/*
 * Static wrappers around Android APIs. They create and describe notification channels for track
 * recording, mount tracking, AR recording, eclipse reminders and replies, and build the matching
 * Notification.Builder instances. They also register receivers, wait on USB requests with a
 * timeout and request networks with a timeout. A builder's channel id must equal the id of a
 * created channel, or from Android 8 on its notifications are not shown. Several calls exist only
 * on newer API levels. Only trackRecordingBuilder and mountTrackingBuilder check SDK_INT
 * themselves.
 */
package com.solriza.planitearth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.concurrent.TimeoutException;

public abstract class NotificationHelper {
  /**
   * Low importance shows the notification without sound or heads-up. The id must match
   * trackRecordingBuilder.
   */
  public static NotificationChannel createTrackRecordingChannel() {
    return new NotificationChannel("planit_track_recording", "Track recording", NotificationManager.IMPORTANCE_LOW);
  }

  public static void setTrackRecordingDescription(NotificationChannel channel) {
    channel.setDescription("Shown while PlanIt Earth is recording a track.");
  }

  /**
   * Low importance again. The id is shared with mountTrackingBuilder.
   */
  public static NotificationChannel createMountTrackingChannel() {
    return new NotificationChannel("planit_mount_tracking", "Mount tracking", NotificationManager.IMPORTANCE_LOW);
  }

  public static void setMountTrackingDescription(NotificationChannel channel) {
    channel.setDescription("Shown while PlanIt Earth controls a mount and camera in the background.");
  }

  /**
   * The id is shared with arRecordBuilder. Lock-screen visibility is applied separately by
   * setArRecordLockscreenVisibility.
   */
  public static NotificationChannel createArRecordChannel() {
    return new NotificationChannel("ar_screen_record", "AR recording", NotificationManager.IMPORTANCE_LOW);
  }

  public static void setArRecordLockscreenVisibility(NotificationChannel channel) {
    // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content hidden.
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
  }

  /**
   * Unlike trackRecordingBuilder there is no SDK check here, and the channel constructor requires
   * API 26.
   */
  public static Notification.Builder eclipseReminderBuilder(EclipseReminderService service) {
    return new Notification.Builder(service, "planit_eclipse_reminder");
  }

  public static Notification.Builder trackRecordingBuilder(LocationRecordService service) {
    // Channels do not exist below Android 8, so the channel-less builder is used there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(service, "planit_track_recording") : new Notification.Builder(service);
  }

  public static Notification.Builder mountTrackingBuilder(MountTrackingService service) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(service, "planit_mount_tracking") : new Notification.Builder(service);
  }

  public static Notification.Builder arRecordBuilder(ScreenRecordService service) {
    return new Notification.Builder(service, "ar_screen_record");
  }

  public static NotificationChannel createEclipseReminderChannel() {
    return new NotificationChannel("planit_eclipse_reminder", "Eclipse reminders", NotificationManager.IMPORTANCE_LOW);
  }

  /**
   * Returns null until a channel with this id has been created, for example from
   * createRepliesChannel.
   */
  public static NotificationChannel getRepliesChannel(NotificationManager manager) {
    return manager.getNotificationChannel("planit_replies_approvals");
  }

  public static void setEclipseReminderDescription(NotificationChannel channel) {
    channel.setDescription("Shown while PlanIt Earth is counting down to eclipse exposure changes.");
  }

  /** 最多等待 500 ms 的 USB 请求。 */
  public static UsbRequest requestUsbWait(UsbDeviceConnection connection) throws TimeoutException {
    // Throws TimeoutException if no request completes within 500 ms, instead of blocking with no
    // limit.
    return connection.requestWait(500L);
  }

  public static NotificationChannel createRepliesChannel(String channelName) {
    // High importance allows sound and heads-up display, unlike the other channels here. The
    // user-visible name comes from the caller.
    return new NotificationChannel("planit_replies_approvals", channelName, NotificationManager.IMPORTANCE_HIGH);
  }

  public static void prepareChannel() {}

  public static void registerReceiverNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system. Android 14
    // requires either this flag or RECEIVER_EXPORTED for receivers registered at run time.
    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void registerBillingReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    // Flags pass through unchanged, so the caller decides whether the receiver is exported.
    context.registerReceiver(receiver, filter, flags);
  }

  public static void requestNetworkWithTimeout(ConnectivityManager manager, NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
    // If no network matching the request is available within 45000 ms, the callback's
    // onUnavailable is invoked.
    manager.requestNetwork(request, callback, 45000);
  }

  public static void registerActivityReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
    // Same registration as registerReceiverNotExported, with MainActivity as the context. The
    // three methods below do the same thing.
    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void startForegroundServiceFrom(MainActivity activity, Intent intent) {
    // The started service must call startForeground within a few seconds, or the system stops it.
    activity.startForegroundService(intent);
  }

  public static void registerActivityBroadcastReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void registerActivityEventReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void registerActivityStateReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  /** 注册只接收持有 Play 结算库广播权限的发送方的广播。 */
  public static void registerProtectedBillingReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    // A null scheduler runs onReceive on the main thread.
    context.registerReceiver(receiver, filter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST",
        null, flags);
  }
}
