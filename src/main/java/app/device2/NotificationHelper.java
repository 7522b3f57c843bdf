/*
 * Static one-line wrappers around Android calls: creating notification channels and setting their
 * descriptions, building Notification.Builder objects for those channel ids, registering broadcast
 * receivers, starting a foreground service, requesting a network with a timeout and waiting on USB
 * requests. The builder methods use the ids planit_mount_tracking, ar_screen_record,
 * planit_eclipse_reminder and planit_track_recording. These must match the ids in the create
 * methods so that a built notification posts to a channel that exists.
 */
package app.device2;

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

import com.solriza.planitearth.EclipseReminderService;
import com.solriza.planitearth.LocationRecordService;
import com.solriza.planitearth.MainActivity;
import com.solriza.planitearth.MountTrackingService;
import com.solriza.planitearth.ScreenRecordService;

import java.util.concurrent.TimeoutException;

public abstract class NotificationHelper {
    public static NotificationChannel createMountTrackingChannel() {
        // Importance and similar settings are fixed once the channel is registered with
        // NotificationManager. A change to IMPORTANCE_LOW here only reaches devices where this
        // channel id has not been created yet.
        return new NotificationChannel("planit_mount_tracking",
                "Mount tracking",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void setMountTrackingDescription(NotificationChannel channel) {
        channel.setDescription("Shown while Stellar Atlas controls a mount and camera in the background.");
    }

    public static NotificationChannel createScreenRecordChannel() {
        // Importance is passed as the literal 2, where the other fixed-name channels use the named
        // constant.
        return new NotificationChannel("ar_screen_record", "AR recording", 2);
    }

    /**
     * VISIBILITY_PRIVATE keeps the notification on a secure lock screen but hides its content.
     * Like other channel settings, it must be set before the channel is registered to take effect.
     */
    public static void hideChannelOnLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    /**
     * Builds a notification for the eclipse reminder channel id; the channel itself comes from
     * createEclipseReminderChannel.
     */
    public static Notification.Builder eclipseReminderBuilder(EclipseReminderService context) {
        return new Notification.Builder(context, "planit_eclipse_reminder");
    }

    public static Notification.Builder trackRecordingBuilder(LocationRecordService context) {
        return new Notification.Builder(context, "planit_track_recording");
    }

    public static Notification.Builder mountTrackingBuilder(MountTrackingService context) {
        return new Notification.Builder(context, "planit_mount_tracking");
    }

    public static Notification.Builder screenRecordBuilder(ScreenRecordService context) {
        return new Notification.Builder(context, "ar_screen_record");
    }

    public static NotificationChannel createEclipseReminderChannel() {
        return new NotificationChannel("planit_eclipse_reminder",
                "Eclipse reminders",
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The caller supplies the visible name, importance is the literal 0, and no builder here
     * targets this id.
     */
    public static NotificationChannel createLocationChannel(String name) {
        return new NotificationChannel("geolocator_channel_01", name, 0);
    }

    /**
     * Blocks for up to 200 ms for a queued request on this connection to complete, and requestWait
     * throws TimeoutException when none finishes in that time. waitForUsbRequestLong does the same
     * with 500 ms.
     */
    public static UsbRequest waitForUsbRequest(UsbDeviceConnection connection) throws TimeoutException {
        return connection.requestWait(200);
    }

    public static void noop() {
    }

    public static void setEclipseChannelDescription(NotificationChannel channel) {
        channel.setDescription("Shown while Stellar Atlas is counting down to eclipse exposure changes.");
    }

    /**
     * Registers with the flags value 4. All four register methods here pass the same flags and
     * differ only in the parameter types they accept.
     */
    public static void registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    /**
     * The third argument is a timeout of 45000 ms, 45 seconds. If no network satisfies the request
     * in that time, the listener is told none is available.
     */
    public static void requestNetworkWithTimeout(ConnectivityManager manager, NetworkRequest request, NetworkListener listener) {
        manager.requestNetwork(request, listener, 45000);
    }

    public static void registerActivityReceiver(MainActivity context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    /**
     * Once started this way, the service has to call startForeground within the platform's short
     * time limit, or the system raises an error for the app.
     */
    public static void startForegroundService(MainActivity context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void registerDeviceReceiver(MainActivity context, DeviceEventReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    public static void registerUsbReceiver(MainActivity context, UsbEventReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    public static NotificationChannel createTrackRecordingChannel() {
        return new NotificationChannel("planit_track_recording",
                "Track recording",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static UsbRequest waitForUsbRequestLong(UsbDeviceConnection connection) throws TimeoutException {
        return connection.requestWait(500);
    }

    public static void noop2() {
    }

    public static void setTrackRecordingDescription(NotificationChannel channel) {
        channel.setDescription("Shown while Stellar Atlas is recording a track.");
    }
}
