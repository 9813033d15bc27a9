/*
 * Starts the export by calling the dialog's export() when its button is clicked.
 */
package com.fenbefen.gps.ui;

import android.view.View;

final class ExportClickListener implements View.OnClickListener {
    final ExportDialog dialog;

    ExportClickListener (ExportDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void onClick(View view) {
        dialog.export ();
    }
}
