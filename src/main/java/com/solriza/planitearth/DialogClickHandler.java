/*
 * One dialog click listener whose kind chooses the action. Kind 0 finishes a
 * MainlandBuildRequiredActivity. Kind 1 starts a new thread that runs MapAvailabilityTask kind 0
 * for that activity. Any other kind marks a PirateWarningActivity as exit-requested and runs
 * WorkerTask 5 on a new thread. The activity passed in must match the kind, or the cast throws.
 */
package com.solriza.planitearth;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        Activity activity = this.activity;
        switch (kind) {
            case 0: {
                ((MainlandBuildRequiredActivity) activity).finish();
                return;
            }
            case 1: {
                MainlandBuildRequiredActivity mainlandActivity = (MainlandBuildRequiredActivity) activity;
                // The lookup runs on its own thread; MapAvailabilityTask posts its outcome back
                // with runOnUiThread.
                new Thread(new MapAvailabilityTask(mainlandActivity, 0)).start();
                return;
            }
            default: {
                PirateWarningActivity warningActivity = (PirateWarningActivity) activity;
                // The flag is set before Thread.start, so the worker sees it set.
                warningActivity.exitRequested = true;
                new Thread(new WorkerTask(warningActivity, 5)).start();
                return;
            }
        }
    }

    public DialogClickHandler(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
