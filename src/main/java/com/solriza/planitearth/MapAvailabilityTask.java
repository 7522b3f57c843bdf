/*
 * Checks map download availability in two steps. Kind 0 runs off the main thread: it looks up a
 * download URL through AsiSdk and hands the URL to a DeferredCallback on the UI thread. On any
 * exception, it logs and posts kind 1 to the UI thread, which shows a failure toast.
 */
package com.solriza.planitearth;

import android.util.Log;
import android.widget.Toast;

public final class MapAvailabilityTask implements Runnable {
    public final int kind;
    public final MainlandBuildRequiredActivity activity;

    @Override
    public final void run() {
        int kind = this.kind;
        MainlandBuildRequiredActivity activity = this.activity;
        switch (kind) {
            case 0: {
                try {
                    String cdn = AsiSdk.lookupDownloadUrl();
                    activity.runOnUiThread(new DeferredCallback(activity, cdn, 5));
                }
                catch (Exception exception) {
                    Log.w("PlanItMapAvailability", "CDN lookup failed", exception);
                    // Toasts need the UI thread, so the failure branch reposts this class instead
                    // of showing the toast here.
                    activity.runOnUiThread(new MapAvailabilityTask(activity, 1));
                }
                return;
            }
            default: {
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(activity, R.string.map_full_download_check_failed, 1).show();
                return;
            }
        }
    }

    public MapAvailabilityTask(MainlandBuildRequiredActivity mainlandBuildRequiredActivity, int kind) {
        this.kind = kind;
        this.activity = mainlandBuildRequiredActivity;
    }
}
