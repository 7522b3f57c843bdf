/*
 * Wraps typed foreground starts and the downloads collection; each service keeps its own fixed
 * notification id, 4711 for location recording and 4714 for mount tracking.
 */
package com.mapbox.common;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.solriza.planitearth.LocationRecordService;
import com.solriza.planitearth.MountTrackingService;

/** Calls that exist only from API 29: typed foreground starts and the downloads collection. */
public final class f_2 {
    public static void s(LocationRecordService service, Notification notification) {
        service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    public static void t(MountTrackingService service, Notification notification) {
        service.startForeground(4714, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static Uri f() {
        // The "external_primary" volume name limits the collection to the primary shared storage.
        return MediaStore.Downloads.getContentUri("external_primary");
    }
}
