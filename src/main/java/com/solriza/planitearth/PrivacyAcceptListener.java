/*
 * Records privacy consent on click: writes the flag synchronously, goes on to the main screen only
 * if the write was stored, and otherwise shows an error string in the message view.
 */
package com.solriza.planitearth;

import android.view.View;
import android.widget.TextView;

public final class PrivacyAcceptListener implements View.OnClickListener {
    public final PrivacyConsentActivity activity;
    public final TextView messageView;

    public PrivacyAcceptListener(PrivacyConsentActivity activity, TextView messageView) {
        this.activity = activity;
        this.messageView = messageView;
    }

    @Override
    public void onClick(View it) {
        // commit blocks until written and returns whether it worked; the "flutter." prefix in the
        // FlutterSharedPreferences file is how Flutter's shared_preferences plugin names its keys.
        if (this.activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.privacy_accepted", true).commit()) {
            this.activity.goToMain();
            return;
        }
        String string = this.activity.getString(2131755165);
        this.messageView.setText(string);
    }
}
