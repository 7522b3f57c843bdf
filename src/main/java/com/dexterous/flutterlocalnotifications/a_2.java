package com.dexterous.flutterlocalnotifications;

import android.app.NotificationChannel;

/** Calls that exist only from API 26: channel setup. */
public final class a_2 {
    public static void B(NotificationChannel channel) {
        // Ongoing status notices put no badge on the launcher icon.
        channel.setShowBadge(false);
    }
}
