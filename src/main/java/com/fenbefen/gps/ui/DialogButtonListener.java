/*
 * Turns a view click into DialogButtonCallback.onButtonClick, passing the dialog that was captured
 * when BaseDialog.setButtonListener wired the button.
 */
package com.fenbefen.gps.ui;

import android.view.View;

final class DialogButtonListener implements View.OnClickListener {
    final BaseDialog dialog;
    private final DialogButtonCallback listener;

    DialogButtonListener (BaseDialog dialog, DialogButtonCallback callback) {
        this.dialog = dialog;
        listener = callback;
    }
    
    public final void onClick (View v) {
        listener.onButtonClick (dialog);
    }
}
