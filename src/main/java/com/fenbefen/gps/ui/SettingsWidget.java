/*
 * Wires the settings panel once it is attached to a window. The metric and imperial radio buttons
 * write the unit preference and refresh markers on the active screen, a spinner lists dashboard
 * layouts from LayoutManager, and a version label is filled from the package info. Four group
 * views are styled against the current screen index from the renderer's state machine, and every
 * group except the current one gets arrows and a click listener for its swipe direction. While
 * attached, the widget listens to LayoutManager so a selected layout can show or hide its about
 * button.
 */
package com.fenbefen.gps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.common.PrefKey;
import com.fenbefen.gps.dashboard.Dashboard;
import com.fenbefen.gps.dashboard.LayoutListener;
import com.fenbefen.gps.dashboard.LayoutManager;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.ScrollableListLayer;
import com.fenbefen.gps.gl.SwipeDirection;

/**
 * Settings panel with unit selection, dashboard selection and screen navigation.
 */
public class SettingsWidget extends LinearLayout implements View.OnClickListener, LayoutListener {
  static final int[] groupIds = {R.id.map_group, R.id.dashboard_group, R.id.active_group, R.id.files_group }; 
  
  ViewGroup[] groups;
  Spinner dashSpinner;
  MainActivity activity; 
  ObjectArrayAdapter dashAdapter;
  
  public SettingsWidget(Context context) {
    super(context);
    // groups is allocated before the edit-mode check so it exists in layout previews; outside edit
    // mode the context must be a MainActivity or the cast throws.
    groups = new ViewGroup[groupIds.length];
    if (isInEditMode())
      return;
    
    this.activity = (MainActivity) context;
  }

  public SettingsWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    groups = new ViewGroup[groupIds.length];
    if (isInEditMode())
      return;
    
    this.activity = (MainActivity) context;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // In edit mode no views are wired, but the LayoutManager listener is still added below.
    if (!isInEditMode()) {
      final boolean useImperial = FidgetApplication.getPrefsManager().getBoolean(PrefKey.IsImperial); 
      final int imperial = useImperial ? R.id.imperial : R.id.metric;
      final RadioButton selectedButton = (RadioButton) findViewById(imperial);
      findViewById(R.id.imperial).setOnClickListener(this);
      findViewById(R.id.metric).setOnClickListener(this);
      findViewById(R.id.reset_agps).setOnClickListener(new AgpsResetClickListener(this));

      selectedButton.setChecked(true);
      
      final View offlineButton = findViewById(R.id.offline_maps);
      offlineButton.setOnClickListener(new OfflineMapsClickListener(this));

      dashSpinner = (Spinner) findViewById(R.id.dash_selector);
      
      dashAdapter = new SpinnerTextAdapter(SettingsWidget.this, LayoutManager.getLayoutNames());
      dashSpinner.setAdapter(dashAdapter);
      // The spinner starts at the position of the stored dashboard name.
      dashSpinner.setSelection(dashAdapter.indexOf(FidgetApplication.getPrefsManager().getString(PrefKey.DashBoardName)));
      dashSpinner.setOnItemSelectedListener(new ItemSelectionListener(this));

      TextView versionPlaceholder = (TextView) findViewById(R.id.version);
      String version = null;
      try {
        version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      } catch (Exception e) {
      }
      
      // The version is appended to the label's existing text; if the lookup threw, the label is
      // emptied instead.
      versionPlaceholder.setText(version != null ? versionPlaceholder.getText() + version : "");
      
      for (int i=0; i<groupIds.length; i++)
        groups[i] = (ViewGroup) findViewById(groupIds[i]);
      
      // groups must be filled before this call, since updateGroups styles each entry.
      updateGroups(activity.getGLView().getRenderer().getStateMachine().getCurrentIndex());
    }
    
    // Added here and removed in onDetachedFromWindow, so layout changes are heard only while
    // attached.
    LayoutManager.addListener(this);
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    LayoutManager.removeListener(this);
  }

  /**
   * Relies on onAttachedToWindow having filled groups and on activity being set.
   */
  public final void refresh() {
    // get current screen
    updateGroups(activity.getGLView().getRenderer().getStateMachine().getCurrentIndex());
  }

  private void updateGroups(int current) {
    for (int i=0; i<groups.length; i++) {
      ViewGroup g = groups[i];
      // Java's % keeps the sign of the left side, so negatives are shifted into 0..3; with current
      // 2, group 0 gives -2 and then 2.
      int relative = (i - current) % (groupIds.length);
      if (relative < 0) relative += groups.length;
      
      boolean main = false;
      boolean left = false;
      boolean right = false;
      
      // Relative 0 is the current screen; 1 shows a right arrow, 3 a left arrow, and 2, two steps
      // away either way, shows both.
      switch (relative) {
      case 0:
        main = true; break;
      case 1: 
        right = true; break;
      case 2:
        left = true; right = true; break;
      case 3:
        left = true; break;
      }
      
      g.setBackgroundResource(main ? R.drawable.button_back_yellow : R.drawable.button_back);
      g.findViewById(R.id.left_arrow).setVisibility(left ? View.VISIBLE : View.INVISIBLE);
      g.findViewById(R.id.right_arrow).setVisibility(right ? View.VISIBLE : View.INVISIBLE);
      
      // Groups with a right arrow are reached by swiping LEFT, the rest by swiping RIGHT; the
      // current group gets no click listener.
      SwipeDirection direction = right ? SwipeDirection.LEFT : SwipeDirection.RIGHT;
      g.setOnClickListener(main ? null : new MenuActionClickListener(this, i, direction));
    }
  }

  @Override
  public void onClick(View v) {
    // Starts from the stored value, so a click from any other view saves it unchanged but still
    // refreshes markers.
    boolean isImperial = FidgetApplication.getPrefsManager().getBoolean(PrefKey.IsImperial);
    switch (v.getId()) {
    case R.id.imperial:
      isImperial = true;
      break;
    case R.id.metric:
      isImperial = false;
      break;
    }
    
    FidgetApplication.getPrefsManager().setValue(PrefKey.IsImperial, Boolean.valueOf(isImperial));
    ScrollableListLayer layer = FidgetApplication.getActiveScreen();
    if (layer != null) layer.refreshMarkers();
  }

  @Override
  public final void onLayoutSelected(Dashboard layout) {
    String url = layout.getJson().optString("about_page_url");
    
    final View aboutDashButton = findViewById(R.id.about_dash);
    // An empty url hides the button entirely rather than leaving a blank space.
    if (url.length() > 0) {
      aboutDashButton.setVisibility(View.VISIBLE);
      aboutDashButton.setOnClickListener(new UrlClickListener(this, url, layout));
    } else {
      aboutDashButton.setVisibility(GONE);
    }    
  }
}
