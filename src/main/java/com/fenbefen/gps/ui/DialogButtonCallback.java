/*
 * Action run by a dialog button, given the dialog that owns the button.
 */
package com.fenbefen.gps.ui;

public interface DialogButtonCallback {
    void onButtonClick (BaseDialog dialog);
}
