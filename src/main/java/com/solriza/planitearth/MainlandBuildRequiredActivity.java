/*
 * Activity that, on creation, shows an alert that the back key and outside taps cannot dismiss. It
 * offers cancel and continue buttons, handled by DialogClickHandler with codes 0 and 1.
 */
package com.solriza.planitearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/** Shows a non-cancelable dialog that another build of the app is required. */
public final class MainlandBuildRequiredActivity extends Activity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the dialog is not cancelable, only a button can close it, and any dismissal then
        // reaches DismissFinishHandler.
        new AlertDialog.Builder(this)
                .setTitle(R.string.mainland_build_required_title)
                .setMessage(R.string.mainland_build_required_message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogClickHandler(this, 0))
                .setPositiveButton(R.string.mainland_build_required_continue, new DialogClickHandler(this, 1))
                .setOnDismissListener(new DismissFinishHandler(this))
                .show();
    }
}
