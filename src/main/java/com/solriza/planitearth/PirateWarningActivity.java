package com.solriza.planitearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.util.Set;

/** Warns about an unofficial build, or offers the official update when that is requested or required. */
public final class PirateWarningActivity extends Activity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * When true, onStop leaves the process running.
     */
    public boolean exitRequested;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean forceOfficial = getIntent().getBooleanExtra("planit.force_official_update", false);
        Set<String> certHashes = TamperDetector.trustedCertHashes;
        // The warning texts show only with no forced update and no fingerprint mismatch; otherwise
        // the update texts show.
        boolean z = !forceOfficial && !TamperDetector.releaseFingerprintMismatch;
        // Not cancelable, so the user must pick a button; the negative one ends the process.
        new AlertDialog.Builder(this).setTitle(z ? R.string.pirate_warning_title : R.string.pirate_warning_official_update_title)
                .setMessage(z ? R.string.pirate_warning_message : R.string.pirate_warning_official_update_message).setCancelable(false)
                .setPositiveButton(z ? R.string.pirate_warning_download : R.string.pirate_warning_official_update_install, new DialogClickHandler(this, 2))
                .setNegativeButton(z ? R.string.pirate_warning_exit : R.string.pirate_warning_official_update_later, new ExitDialogClickListener())
                .show();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen exits the process unless that was already requested
        // or the activity is only being recreated for a configuration change.
        if (exitRequested || isChangingConfigurations()) {
            return;
        }
        TamperDetector.exitProcess();
    }
}
