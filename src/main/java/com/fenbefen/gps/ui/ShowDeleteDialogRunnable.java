/*
 * Builds and shows the delete confirmation for a captured list. showOrDelete posts it with
 * runOnUiThread so the dialog is made on the UI thread.
 */
package com.fenbefen.gps.ui;

import com.fenbefen.gps.MainActivity;

import java.util.ArrayList;

final class ShowDeleteDialogRunnable implements Runnable {
    private final MainActivity activity;
    private final ArrayList list;

    ShowDeleteDialogRunnable (MainActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }
    
    public final void run() {
        new DeleteFilesDialog(activity, list).show();
    }
}
