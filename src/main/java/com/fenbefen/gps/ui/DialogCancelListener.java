/*
 * Cancel handler installed by BaseDialog: it turns a cancel into a dismiss of the cancelled
 * dialog, so the dismiss path runs.
 */
package com.fenbefen.gps.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final BaseDialog dialog;

    DialogCancelListener (BaseDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void onCancel(DialogInterface dlg) {
        dlg.dismiss ();
    }
}
