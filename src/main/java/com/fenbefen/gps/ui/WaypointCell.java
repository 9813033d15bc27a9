/*
 * Shows one waypoint in a panel with its thumbnail, coordinates, editable name, elevation, time
 * and photo, sliding in and out with animations. setWaypoint fills the views and, on the first
 * show, binds the controls and logs an analytics event; hide reverses this, closing the keyboard
 * and unbinding before the exit animation. The name watcher is attached only while the cell is
 * shown, and originalName keeps the name as loaded.
 */
package com.fenbefen.gps.ui;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.util.LocationUtils;

public class WaypointCell extends RelativeLayout {
  Waypoint waypoint;
  BaseDialog listener;
  String originalName;
  EditText nameField;
  boolean visible;
  /**
   * One watcher instance is reused so removeTextChangedListener detaches the same object that was
   * added.
   */
  TextWatcher nameWatcher = new WaypointTextWatcher(this);

  public WaypointCell(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public WaypointCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WaypointCell(Context context) {
    super(context);
  }

  public final void setWaypoint(Waypoint waypoint) {
    this.waypoint = waypoint;
  
    ((ImageView) findViewById(R.id.icon)).setImageBitmap(this.waypoint.loadThumbnail());
  
    Location location = this.waypoint.getLocation();
    ((TextView)findViewById(R.id.coords)).setText(LocationUtils.formatCoordinates(location, " "));
  
    nameField = (EditText) findViewById(R.id.name);
    // originalName is recorded before the text is set; when the cell is already shown the watcher
    // is attached, so this setText also reaches it.
    originalName = this.waypoint.getName();
    this.nameField.setText(this.waypoint.getName());
  
    TextView elevation = (TextView) findViewById(R.id.elevation);
  
    TextView time = (TextView) findViewById(R.id.time);
    Time t = new Time();
    t.set(location.getTime());
    time.setText(t.format("%d %b %Y") + " at " + t.format("%H:%M"));
  
    elevation.setText(LocationUtils.formatAltitude(location));
  
    ((ImageView) findViewById(R.id.image)).setImageBitmap(this.waypoint.loadPhoto());
    
    // Only a waypoint whose file is in the app's folder can be renamed, since each edit saves it.
    nameField.setEnabled(this.waypoint.isInAppFolder());
  
    // Binding and the enter animation happen only on the first show, so repeated calls do not add
    // the watcher twice.
    if (!visible) {
      visible = true;
      setVisibility(View.VISIBLE);
  
      bindControls(true);
      
      Animation enterAnimation = AnimationUtils.loadAnimation(getContext(), R.animator.enter_from_top_self);
      startAnimation(enterAnimation);
      
      FlurryAgent.logEvent("show_wp_props");
    }  
  }

  public final void setListener(BaseDialog listener) {
    this.listener = listener;
  }

  public final void hide() {
  
    if (visible) {
      visible = false;
  
      InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Any soft keyboard shown for this window is closed before the panel leaves.
      manager.hideSoftInputFromWindow(getWindowToken(), 0);
      bindControls(false);
  
      Animation exitAnimation = AnimationUtils.loadAnimation(getContext(), R.animator.exit_top_self);
      exitAnimation.setAnimationListener(new WaypointCellHideAnimationListener(this));
      startAnimation(exitAnimation);
      
      FlurryAgent.logEvent("close_wp_props");
    }
  }

  private void bindControls(boolean attach) {
    EditText nameField = (EditText) findViewById(R.id.name);
  
    if (attach) {
      nameField.addTextChangedListener(nameWatcher);
      findViewById(R.id.close).setOnClickListener(new WaypointCellClickListener(this));
      
      View makeCurrent = findViewById(R.id.make_current_wp);
      View goTo = findViewById(R.id.go_to_wp);
      // make_current_wp has no null check and must exist in the layout, while go_to_wp and
      // copy_coord may be missing.
      makeCurrent.setOnClickListener(new WaypointCellDeleteListener(this, goTo));
      if (goTo != null)
        goTo.setOnClickListener(new WaypointCellRemoveListener(this));
      
      View copyButton = findViewById(R.id.copy_coord);
      // Copying is wired only on Honeycomb or later.
      if (copyButton != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        copyButton.setOnClickListener(new WaypointCoordsCopyListener(this));
      
      
    } else {
      // With the watcher removed, text changes are no longer reported while the cell is hidden.
      nameField.removeTextChangedListener(nameWatcher);
      findViewById(R.id.close).setOnClickListener(null);
      findViewById(R.id.make_current_wp).setOnClickListener(null);
      
      View copyButton = findViewById(R.id.copy_coord);
      if (copyButton != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        copyButton.setOnClickListener(null);
      
    }
  }
}
