package com.solriza.planitearth;

import android.content.DialogInterface;

/** Exits the process when the dialog button is pressed. */
public final class ExitDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Ends the process whichever button was pressed; which is ignored.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) { TamperDetector.exitProcess(); }
}
