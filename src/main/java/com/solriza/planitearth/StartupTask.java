/*
 * Runs startup checks for the main activity, chosen by kind. Kind 0 shows the mainland build
 * dialog when neither Google Play services nor the mainland map SDK can be used; any other kind
 * logs the result of a native probe.
 */
package com.solriza.planitearth;

import android.util.Log;

public final class StartupTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public StartupTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            MainActivity mainActivity = this.activity;
            // Returns early if the activity is closing or the dialog was already shown, so it
            // never appears twice.
            if (mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.getMainlandBuildDialogShown()) return;
            boolean gmsUsable = mainActivity.isGmsUsable();
            boolean mapSdkAvailable = MainActivity.isMainlandMapSdkAvailable();
            boolean bl = !gmsUsable && !mapSdkAvailable;
            if (!bl) return;
            // bl is always true at this point, so the static flag only ever gets set to true here.
            MainActivity.mainlandBuildRequired = bl;
            mainActivity.showMainlandBuildDialog();
            return;
        }
        default: {
            MainActivity mainActivity = this.activity;
            try {
                // The probe runs with fixed arguments, and an Exception it throws is logged, not
                // rethrown.
                Log.i("RtlSdrAdsb", "native probe result=" + RtlSdrNativeProbe.probe(1_090_000_000L, 2_000_000L, 49));
            }
            catch (Exception e) {
                Log.e("RtlSdrAdsb", "native probe failed", e);
            }
            return;
        }
        }
    }
}
