/*
 * Closes the privacy consent activity and removes its whole task when the view this listener is
 * set on is clicked.
 */
package com.solriza.planitearth;

import android.view.View;

public final class FinishOnClickListener implements View.OnClickListener {
    public final PrivacyConsentActivity activity;

    public FinishOnClickListener(PrivacyConsentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View it) {
        this.activity.finishAndRemoveTask();
    }
}
