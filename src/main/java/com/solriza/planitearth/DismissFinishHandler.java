/*
 * Finishes the activity on any dismissal of the dialog, whether by a button, back press or cancel,
 * so the screen does not stay open without it.
 */
package com.solriza.planitearth;

import android.content.DialogInterface;

/**
 * 对话框关闭时结束 MainlandBuildRequiredActivity。
 */
public final class DismissFinishHandler implements DialogInterface.OnDismissListener {
    public final MainlandBuildRequiredActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.finish();
    }

    public DismissFinishHandler(MainlandBuildRequiredActivity mainlandBuildRequiredActivity) {
        this.activity = mainlandBuildRequiredActivity;
    }
}
