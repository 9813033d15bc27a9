/*
 * Base for the app's dialogs: it builds a window with no title, a transparent background and blur
 * behind it, and wraps the content in a FrameLayout. Every setContentView variant registers a
 * dismiss delegate with the framework and installs a cancel listener that dismisses. Subclasses
 * therefore set their dismiss target through setOnDismissListener, which only changes the
 * delegate's target. Buttons are wired with setButtonListener, which passes this dialog to a
 * DialogButtonCallback.
 */
package com.fenbefen.gps.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.free.R;

public class BaseDialog extends Dialog {
    final MainActivity activity;
    View contentView;
    FrameLayout frame;

    /**
     * Registered as the framework's dismiss listener; its target can change later without
     * registering again.
     */
    DialogDismissDelegate dismissDelegate = new DialogDismissDelegate (this);
    DialogInterface.OnCancelListener cancelListener = new DialogCancelListener (this);
    
    /**
     * The initializer sets this true, but the constructor sets it false before inflating, so the
     * constructor path always takes the centred-margin branch.
     */
    boolean sideLayout = true;
    
    public BaseDialog (MainActivity activity, int layoutId) {
        super(activity, android.R.style.Theme_Dialog);
        sideLayout = false;
        this.activity = activity;
        setContentView (layoutId);
        getWindow ().setBackgroundDrawableResource (android.R.color.transparent);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }
    
    public void setContentView (int layoutId) {
        super.setOnDismissListener (dismissDelegate);
        // requestWindowFeature has to come before content is added to the window, so it is called
        // ahead of super.setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        frame = new FrameLayout (getContext ());
        // Inflating with the frame as parent, but without attaching, gives contentView FrameLayout
        // layout params, which the margin code below casts and edits.
        contentView = getLayoutInflater().inflate(layoutId, frame, false);
        frame.addView (contentView, contentView.getLayoutParams ());
        super.setContentView (frame);
        setOnCancelListener (cancelListener);
        if (sideLayout) {
            FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) frame.getLayoutParams ();
            // Side layout keeps a tenth of the display width free on the right, 108 px on a 1080
            // px display, and pins the content to the left.
            l.rightMargin = getWindow ().getWindowManager ().getDefaultDisplay ().getWidth () * 1 / 10;
            l.gravity = Gravity.LEFT;
            contentView.setLayoutParams (l);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams ();
            // Each margin is a twentieth of the display size: a 1080x1920 display gives 54 px left
            // and right and 96 px top and bottom.
            lp.leftMargin = lp.rightMargin = getWindow ().getWindowManager ().getDefaultDisplay ().getWidth () * 1 / 20;
            lp.topMargin = lp.bottomMargin = getWindow ().getWindowManager ().getDefaultDisplay ().getHeight () * 1 / 20;
            contentView.setLayoutParams (lp);
        }
    }
    
    public void setContentView (View view) {
        super.setOnDismissListener (dismissDelegate);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        frame = new FrameLayout (getContext ());
        frame.addView (view);
        super.setContentView (frame);
        setOnCancelListener (cancelListener);
    }
    
    public void setContentView (View view, ViewGroup.LayoutParams lp) {
        super.setOnDismissListener (dismissDelegate);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout frame = new FrameLayout (getContext ());
        frame.addView (view, lp);
        super.setContentView (frame);
        setOnCancelListener (cancelListener);
    }
    
    // the real dismiss listener is always the delegate; this only swaps its target
    public void setOnDismissListener (DialogInterface.OnDismissListener listener) {
        dismissDelegate.listener = listener;
    }
    
    public final MainActivity getActivity () {
        return activity;
    }
    
    /**
     * Looks the button up in this dialog's content; if the id isn't found, nothing is wired and no
     * error is raised.
     */
    public final void setButtonListener (int buttonId, DialogButtonCallback action) {
        View button = findViewById (buttonId);
        if (button != null) {
            button.setOnClickListener (new DialogButtonListener (this, action));
        }
    }
    
    /**
     * Shows the GPS-off layout with its yes button bound to the given callback, and returns the
     * shown dialog so the caller can dismiss it.
     */
    public static BaseDialog showGpsOffDialog(MainActivity activity,
            DialogButtonCallback action) {
        BaseDialog dlg = new BaseDialog (activity, R.layout.dlg_gps_off);
        dlg.setButtonListener(R.id.yes_button, action);
        dlg.show ();
        return dlg;
    }
    
    public final View getContentView () {
        return contentView;
    }
}
