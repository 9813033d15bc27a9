/*
 * Forwards dismissal to a target that can be replaced. BaseDialog registers this once and then
 * swaps the target field.
 */
package com.fenbefen.gps.ui;

import android.content.DialogInterface;

final class DialogDismissDelegate implements DialogInterface.OnDismissListener {
    final BaseDialog dialog;
    DialogInterface.OnDismissListener listener;

    DialogDismissDelegate (BaseDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void onDismiss (DialogInterface dlg) {
        // With no target set, dismissal does nothing more.
        if (listener != null) {
            listener.onDismiss (dlg);
        }
    }
}
