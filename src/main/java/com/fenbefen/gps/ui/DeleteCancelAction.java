/*
 * Cancel-button action for the delete dialog: it dismisses the dialog it is handed and deletes
 * nothing.
 */
package com.fenbefen.gps.ui;

final class DeleteCancelAction implements DialogButtonCallback {
    final DeleteFilesDialog dialog;
    
    DeleteCancelAction (DeleteFilesDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void onButtonClick(BaseDialog bdlg) {
        bdlg.dismiss();
    }
}
