/*
 * Shows one track in a panel: its name, start and end locations, and an elevation profile in a
 * Graph whose length and climb texts follow the part of the track in view. As the Graph's listener
 * it restarts an ElevationProfile task whenever the viewport changes, re-centres the window on
 * slider touches and moves the map on graph presses. Only one task runs at a time; requests during
 * a run just set pendingRefresh, and onTaskFinished then starts one more task with the Graph's
 * viewport at that moment.
 */
package com.fenbefen.gps.ui;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.MapController;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.cache.ElevationProfile;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.util.LocationUtils;

public class TrackCell extends RelativeLayout implements GraphListener {
  boolean visible;
  BaseDialog listener;
  Track track;
  Graph graph;

  /**
   * The running profile task, null when idle; guarded by this object's lock together with
   * pendingRefresh.
   */
  ElevationProfile viewTask;
  boolean pendingRefresh;

  public TrackCell(Context context) {
    super(context);
  }

  public TrackCell(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TrackCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public final void setTrack(Track track) {
    // Tracks with fewer than two locations are ignored, and the cell keeps showing what it had.
    if (track.getLocationCount() < 2)
      return;
    this.track = track;
      
    bindLocation(this.track.getFirstLocation(), findViewById(R.id.start_group));
    bindLocation(this.track.getLastLocation(), findViewById(R.id.end_group));
    
    TextView nameView = ((TextView) findViewById(R.id.name));
    nameView.setText("track: " + this.track.getName());
    
    // Controls are bound and the enter animation runs only on the first show; later calls just
    // refresh the texts and restart the profile.
    if (!visible) {
      visible = true;
      setVisibility(View.VISIBLE);
  
      bindControls(true);
      
      Animation enterAnimation = AnimationUtils.loadAnimation(getContext(), R.animator.enter_from_top_self);
      startAnimation(enterAnimation);
    }
    
    Graph g = getGraph();
    g.setListener(this);
    
    startTask(g.getViewStart(), g.getViewWidth());
  }
  
  public final void setListener(BaseDialog baseDialog) {
    listener = baseDialog;
  }

  public final void hide() {
    if (visible) {
      visible = false;
  
      InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(getWindowToken(), 0);
      // Only the close button is unbound directly; start and end actions are cleared through
      // bindActions.
      bindControls(false);
      
      Animation exitAnimation = AnimationUtils.loadAnimation(getContext(), R.animator.exit_top_self);
      exitAnimation.setAnimationListener(new TrackCellHideAnimationListener(this));
      startAnimation(exitAnimation);
    }
  }

  @Override
  public final void onGraphChanged(Graph source) {
    startTask(source.getViewStart(), source.getViewWidth());
  }

  @Override
  public final void onPanChanged(float normLeft) {
    // Centres the window on the slider position at the same width; start 0.1 with width 0.4 gives
    // -0.1, clamped to 0, and setViewport then calls onGraphChanged.
    double viewWidth = getGraph().getViewWidth();
    getGraph().setViewport(normLeft - viewWidth/2, viewWidth);
  }

  @Override
  public final void onZoomChanged(float currentPoint) {
    int count = track.getLocationCount();
    // Turns the data fraction into a location index: 250 locations and 0.5 give 125, while 1.0
    // gives 250, clamped to 249.
    int currentIndex = Math.round(count * currentPoint);
    if (currentIndex > count - 1) currentIndex = count-1; else if (currentIndex < 0) currentIndex = 0;
    
    Location location = track.getLocation(currentIndex);
    MapController.getInstance().moveTo(location);
  }

  private synchronized void startTask(double viewStart, double viewWidth){
    // When a task is already running these arguments are dropped; the viewport is read again from
    // the Graph when it finishes.
    if (viewTask == null) { 
      final TrackCellCallback callback = new TrackCellCallback(this);
      viewTask = new ElevationProfile(track, callback, viewStart, viewWidth, 100);
      FidgetApplication.execute(viewTask, true);
    } else {
      pendingRefresh = true;
    }
    
  }

  final void onTaskFinished(ElevationProfile worker) {
    boolean pendingRefresh = false;
    double viewStart = 0, viewWidth = 1;
    
    synchronized (this) {
      Graph g = getGraph();
      
      // Min and max are set before setData because the Graph reads them only when setData makes it
      // rebuild its lines.
      g.setMaxValue(worker.getMaxAltitude());
      g.setMinValue(worker.getMinAltitude());
      g.setData(worker.getSamples(), worker.getValidCount());
  
      TextView geoLength = (TextView) findViewById(R.id.geo_length);
      double div = 1000;
      // Total distance is divided by 1000 before unit scaling and shown with three decimals.
      double distance = worker.getTotalDistance()/div;
      double value = Measurement.target_distance.scaleToUnits(distance);
      String distanceValue = String.format("%.3f", value) + " " + Measurement.target_distance.getActualUnits();
      geoLength.setText("Visible Area Length: " + distanceValue);
  
      TextView altDelta = (TextView) findViewById(R.id.alt_delta);
      altDelta.setText("Altitude Delta: " 
              + (Math.round(Measurement.altitude.scaleToUnits(worker.getTotalClimb())))
              + " " + Measurement.altitude.getActualUnits());
      
      // The flag is read and reset and viewTask cleared under the lock, so a startTask arriving
      // after this block starts a new task instead of only setting the flag.
      pendingRefresh = this.pendingRefresh;
      this.pendingRefresh = false;
      if (pendingRefresh) {
        viewStart = g.getViewStart();
        viewWidth = g.getViewWidth();
      }
      
      this.viewTask = null;
      
      // set total estimate only in maximized view
      if (g.getViewWidth() == 1) {
        TextView length = (TextView) findViewById(R.id.length);
        length.setText("Length: " + distanceValue + " (" + track.getLocationCount() + " points)");
      }
    }
    
    // The follow-up starts outside the block; startTask takes the lock itself.
    if (pendingRefresh)
      startTask(viewStart, viewWidth);
  }

  final Graph getGraph() {
    
    // Looked up once and then reused.
    if (graph == null) 
      graph = (Graph) findViewById(R.id.graph);
    
    return graph;
  }
  
  private static void bindLocation(Location location, View holder) {
    TextView coordsView = ((TextView) holder.findViewById(R.id.coords));
  
    // The newline separator puts the coordinates on two lines.
    coordsView.setText(LocationUtils.formatCoordinates(location, "\n"));
  
    TextView elevation = (TextView) holder.findViewById(R.id.elevation);
  
    TextView time = (TextView) holder.findViewById(R.id.time);
    Time t = new Time();
    t.set(location.getTime());
    time.setText(t.format("%d %b %Y") + " at " + t.format("%H:%M"));
  
    elevation.setText(LocationUtils.formatAltitude(location));
  }
  
  private void bindControls(boolean attach) {
    if (attach) {
      findViewById(R.id.close).setOnClickListener(new TrackCellClickListener(this));
      final ZoomClickListener zoomClickListener = new ZoomClickListener(this);
      findViewById(R.id.zoom_in).setOnClickListener(zoomClickListener);
      findViewById(R.id.zoom_out).setOnClickListener(zoomClickListener);
      findViewById(R.id.go_to_track).setOnClickListener(new ShareClickListener(this));
    } else {
      findViewById(R.id.close).setOnClickListener(null);
    }
  
    // track must already be set; setTrack assigns it before the first bind, and hide unbinds only
    // after a show.
    bindActions(track.getFirstLocation(), findViewById(R.id.start_group), attach);
    bindActions(track.getLastLocation(), findViewById(R.id.end_group), attach);
  }

  private static void bindActions(Location l, View holder, boolean attach) {
    if (attach) {
      View copyButton = holder.findViewById(R.id.copy_coord);
      // The copy button is wired only on Honeycomb or later, and views missing from the holder are
      // skipped.
      if (copyButton != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        copyButton.setOnClickListener(new CoordsCopyClickListener());
      
      View goTo = holder.findViewById(R.id.go_to);
      if (goTo != null)
        goTo.setOnClickListener(new TrackLocationClickListener(l));
      
    } else {
      View copyButton = holder.findViewById(R.id.copy_coord);
      if (copyButton != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        copyButton.setOnClickListener(null);
      
      View goTo = holder.findViewById(R.id.go_to);
      if (goTo != null)
        goTo.setOnClickListener(null);    
    }
  }
}
