/*
 * Delete-button action: it stores the never-ask choice if that is checked, deletes the captured
 * selection, then dismisses the dialog.
 */
package com.fenbefen.gps.ui;

import android.widget.CheckBox;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.free.R;

import java.util.ArrayList;

final class DeleteConfirmAction implements DialogButtonCallback {
    private final ArrayList files;
    final DeleteFilesDialog dialog;
    
    DeleteConfirmAction (DeleteFilesDialog dialog, ArrayList files) {
        this.dialog = dialog;
        this.files = files;
    }
    
    public final void onButtonClick(BaseDialog bdlg) {
        // A checked never_ask box sets dont_ask_delete_file, which makes
        // DeleteFilesDialog.showOrDelete delete at once next time without showing this dialog.
        CheckBox chk = (CheckBox) dialog.findViewById(R.id.never_ask);
        if (chk.isChecked()) {
            FidgetApplication.getPrefsManager().setDontAsk("dont_ask_delete_file");
        }
        DeleteFilesDialog.deleteFiles(dialog.getActivity(), files);
        bdlg.dismiss();
    }
}
