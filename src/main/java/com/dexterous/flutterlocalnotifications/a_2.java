package com.dexterous.flutterlocalnotifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** Calls that exist only from API 26 and 33: channel setup and not-exported receivers. */
public final class a_2 {
    public static void B(NotificationChannel channel) {
        // Ongoing status notices put no badge on the launcher icon.
        channel.setShowBadge(false);
    }

    public static void s(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void t(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
