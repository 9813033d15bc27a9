/*
 * Draws a series of values as a line chart with a labeled horizontal grid and a thin strip at the
 * bottom that shows which part of the data is in view, and turns touches into changes of that view
 * window. Pixel coordinates for the lines are cached in dataLines and rebuilt on the next draw
 * after setData or a size change clears them. The window is held as viewStart and viewWidth,
 * fractions of the whole data range, and pinches, drags and zoom calls all pass through
 * setViewport, which clamps them and tells the GraphListener. Touches in the bottom part of the
 * view go to the listener as pan positions instead.
 */
package com.fenbefen.gps.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.common.TwoFingerGestureDetector;
import com.fenbefen.gps.common.TwoFingerListener;

import java.util.ArrayList;

public class Graph extends View implements GestureDetector.OnGestureListener, TwoFingerListener {
  static final ArrayList<AxisTicks> presets; 
  /**
   * Number of grid intervals in each axis scale built here, giving divisions + 1 labeled lines.
   */
  static int defaultDivisions = 5;
  
  static {
    presets = new ArrayList<AxisTicks>();
    presets.add(new AxisTicks(defaultDivisions, 0, 100));
    presets.add(new AxisTicks(defaultDivisions, 0, 200));
    presets.add(new AxisTicks(defaultDivisions, 0, 500));
    presets.add(new AxisTicks(defaultDivisions, 0, 1000));
  }

  final Paint backgroundPaint = new Paint();
  final Paint linePaint = new Paint();
  final Paint highlightPaint = new Paint();
  final Paint textPaint = new Paint();
  final Paint viewportPaint = new Paint();

  /**
   * Pixel endpoints of the data segments, four floats per segment as Canvas.drawLines expects;
   * null means the next draw rebuilds them together with gridLines and scale.
   */
  float[] dataLines;
  float[] gridLines;
  /**
   * Values are spaced evenly across the width; any segment touching a NaN entry is skipped, which
   * breaks the line there.
   */
  float[] values;
  /**
   * dataLines gets room for lineCount - 1 segments; the sample's seven values give four drawable
   * segments, since both end pairs touch NaN.
   */
  int lineCount;
  final Rect bounds = new Rect();
  AxisTicks scale;
  
  GestureDetector gestureDetector;
  TwoFingerGestureDetector pinchDetector;

  int selectedIndex = -1;

  /**
   * The data range used to choose the axis scale, read only while dataLines is rebuilt.
   */
  float minValue = 0;
  float maxValue = 500;
  /**
   * Touches lower than this fraction of the view height fall in the slider strip and pan instead
   * of dragging the window.
   */
  float sliderRatio = 0.8f;
  
  /**
   * Visible window as fractions of the data; after setViewport, viewWidth is in [0, 1] and
   * viewStart in [0, 1 - viewWidth].
   */
  double viewStart = 0;
  double viewWidth = 1;
  GraphListener listener;
  /**
   * Set once a touch becomes a drag, fling, pinch or slider touch and cleared on a new
   * single-finger down; while set, onShowPress does nothing.
   */
  boolean scrolling;
  boolean scaling;
  /**
   * Makes the pinch analytics event fire at most once per Graph.
   */
  boolean pinchTracked;

  public Graph(Context context) {
    super(context);
    init();
  }

  public Graph(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public Graph(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {

    // backgrounds
    backgroundPaint.setColor(Color.BLACK);
    backgroundPaint.setAlpha(120);

    // line
    linePaint.setColor(Color.GREEN);

    highlightPaint.setColor(Color.GREEN);
    highlightPaint.setStrokeWidth(3f);

    textPaint.setColor(Color.WHITE);
    textPaint.setAlpha(255);
    textPaint.setAntiAlias(true);

    viewportPaint.setARGB(120, 120, 120, 120);

    // sample data
     values = new float[] { 0/0f, 0f, 500f, 0f, 1000f, 10f, 0/0f };
     lineCount = 5;
     
    gestureDetector = new GestureDetector(getContext(), this);
    
    pinchDetector = new TwoFingerGestureDetector(getContext(), this);
    pinchDetector.lock();
  }

  @Override
  public void draw(Canvas canvas) {
    getDrawingRect(bounds);
    
    float leftMarkerSize = 0.1f;

    int bottom = bounds.bottom;
    int top = bounds.top;
    int left = bounds.left;
    int right = bounds.right;

    textPaint.setTextSize(24f);
    
    // draw background rectangle
    canvas.drawRect(left + leftMarkerSize * bounds.width(), top, right, bottom, backgroundPaint);

    // compute data and grid lines on demand
    if (dataLines == null) {

      // With fewer than two values there is no segment, so dataLines stays null and the next draw
      // tries again.
      if (values.length < 2) {
        dataLines = null;
      } else {
        
        float min = minValue;
        float max = maxValue;
        
        // reduce to a single digit range and remember the multiplier
        int multiplier = 1;
        // Divides both ends by ten until each lies within ±10 so they can be rounded to whole
        // digits; 0..500 becomes 0..5 with multiplier 100.
        while (Math.abs(max) > 10 || Math.abs(min) > 10) {
          max /= 10;
          min /= 10;
          multiplier *= 10;
        }
        
        max = (float) Math.ceil(max);
        min = (float) Math.floor(min);
        
        // The digit span picks a range of 2, 5 or 10 digits above min: 0..500 has span 5 and gives
        // scale 0..500, while 120..180 becomes 1..2, span 1, and gives scale 100..300.
        int span = (int) Math.round(Math.ceil(max-min));
        int extra;
        if (span > 5)
          extra = 10;
        else if (span > 2)
          extra = 5;
        else
          extra = 2;
        
        max = min + extra;
        max *= multiplier;
        min *= multiplier;

        // ensure a span of at least 5
        if (Math.round(Math.ceil(max-min)) < 5)
          max = min + 5;
        
        scale = new AxisTicks(defaultDivisions, Math.round(min), Math.round(max));
        
        int width = right - left;
        int height = bottom - top;

        // map data range
        dataLines = new float[4 * (lineCount - 1)];
        
        // Counts only written segments, so skipped NaN pairs leave no gaps in the array.
        int vertexIndex = 0;
        for (int i = 0; i < values.length-1; i++) {
          
          float startValue = values[i];
          float endValue = values[i+1];
          
          if (Float.isNaN(startValue) || Float.isNaN(endValue))
            continue;
          
          // normalize to 0 - 1 range 
          startValue = (startValue - scale.minimum) / (scale.maximum - scale.minimum);
          endValue = (endValue - scale.minimum) / (scale.maximum - scale.minimum);
          
          // Value i sits at i / (n - 1) of the width, and its y moves up from the bottom as its
          // normalized value rises from 0 to 1.
          dataLines[vertexIndex * 4]      = left + width * ((i - 0f) / (values.length - 1f - 0f));
          dataLines[vertexIndex * 4 + 1]  = bottom - startValue * (height) + top;
          dataLines[vertexIndex * 4 + 2]  = left + width * ((i+1 - 0f) / (values.length - 1f - 0f));
          dataLines[vertexIndex * 4 + 3]  = bottom - endValue * (height) + top;
          vertexIndex++;
        }

        // Each grid line spans the full width; divisions + 1 of them are spaced evenly from top to
        // bottom.
        gridLines = new float[8 * (scale.divisions)];
        for (int i=0; i<=scale.divisions; i++) {
          gridLines[i*4+0] = left;
          gridLines[i*4+3] = gridLines[i*4+1] = i * height / scale.divisions + top;
          gridLines[i*4+2] = right;
        }
      }
    }
    
    if (dataLines != null)
      canvas.drawLines(dataLines, linePaint);

    if (gridLines != null) {
      AxisTicks x = scale;

      canvas.drawLines(gridLines, textPaint);

      // Labels run upward from scale.minimum in steps of scale.step, each drawn just above its own
      // value's height and 2% in from the left.
      for (int i=0; i<=x.divisions; i++) {
        float y = x.minimum + x.step * i;
        float y1 = bottom - (y - x.minimum) / (x.maximum - x.minimum) * (bottom - top);
        canvas.drawText(Integer.toString(Math.round(x.step * i + x.minimum)),
            left + bounds.width() * 0.02f,
            y1 - bounds.height() * 0.025f, textPaint);
      }
    }

    // Only an index inside values draws the marker, at the same x as that value's data point.
    if (selectedIndex >= 0 && selectedIndex < values.length) {
      float selectedX = left + (right - left) * selectedIndex / (values.length - 1);
      
      canvas.drawLine(selectedX, top, selectedX, bottom, textPaint);
    }

    // The strip fills the bottom 1/40 of the height from viewStart to viewStart + viewWidth of the
    // width; 0.25 and 0.5 cover the middle half.
    canvas.drawRect(left + bounds.width() * (float) viewStart, bottom - bounds.height()/40f, 
        left + bounds.width() * (float) (viewStart + viewWidth), bottom, viewportPaint);
    
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // Pixel positions depend on the size, so clearing the cache makes the next draw rebuild them.
    dataLines = null;
  }

  /**
   * Min and max are read only while rebuilding, so setMinValue and setMaxValue must come before
   * this call to apply to this data.
   */
  public final void setData(float[] data, int count) {
    this.values = data;
    this.lineCount = count;
    
    // force recalculation of lines
    dataLines = null;
    invalidate();
  }
  
  public final void setMinValue(float minValue) {
    this.minValue = minValue;
  }
  
  public final void setMaxValue(float maxValue) {
    this.maxValue = maxValue;
  }  
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The pinch detector sees every event first; during a pinch the one-finger detector is
    // bypassed so the pinch does not also scroll or press.
    pinchDetector.onTouchEvent(ev);
    if (pinchDetector.isInProgress()) {
    	scaling = false;
    } else {
      gestureDetector.onTouchEvent(ev);
    }
    
    // Runs after the detectors have handled the event, so a single-finger down always leaves
    // scrolling cleared, even if onDown just set it.
    switch (ev.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      if (ev.getPointerCount() != 1)
        break;
      
      scrolling = false;
      break;
    }        

    // Returning true keeps the rest of the gesture coming to this view.
    return true;
  }

  @Override
  public final boolean onScale(TwoFingerGestureDetector detector) {
    // Zooms around the current centre, a factor above 1 narrowing the window: start 0.2, width 0.4
    // and factor 2 keep centre 0.4 and give width 0.2, start 0.3.
    final double center = viewStart + viewWidth/2;
    double viewWidth = this.viewWidth / detector.getScaleFactor();
    if (viewWidth > 1) viewWidth = 1;
    this.viewWidth = viewWidth;

    setViewport(center - viewWidth/2, viewWidth);

    // Logs the analytics event the first time a pinch brings the window below 80% of the data.
    if (!pinchTracked && (this.viewWidth < 0.8)) {
      FlurryAgent.logEvent("graph_pinched");
    	pinchTracked = true;
    }

    return true;
  }

  public final void setViewport(double start, double viewWidth) {
    // Width is clamped first, then start is pushed back so the window stays inside [0, 1]; start
    // 0.9 with width 0.3 becomes 0.7.
    if (viewWidth > 1) viewWidth = 1; else if (viewWidth < 0) viewWidth = 0;
    if (start < 0) start = 0; else if (start + viewWidth > 1) start = 1 - viewWidth;

    this.viewWidth = viewWidth;
    this.viewStart = start;

    // The listener hears every change, including ones it caused, such as TrackCell re-centring
    // after a pan.
    if (listener != null)
      listener.onGraphChanged(this);
    
    invalidate();
  }

  public final void zoom(boolean enlarge) {
    final double center = viewStart + viewWidth/2;
    double viewWidth = this.viewWidth;
    // enlarge widens the window by 1.5 to show more data, otherwise it narrows it; width 0.8
    // enlarged becomes 1.2 and setViewport clamps it to 1.
    viewWidth = enlarge ? viewWidth * 1.5 : viewWidth / 1.5;

    setViewport(center - viewWidth/2, viewWidth);
  }

  @Override
  public final boolean onScaleBegin(TwoFingerGestureDetector detector) {
    scrolling = true;
    return true;
  }

  @Override
  public final void onScaleEnd() {
  }
  
  @Override
  public boolean onDown(MotionEvent e) {
    // A down in the slider strip pans at once to the touched x, given as a fraction of the width.
    float normTop = e.getY() / getHeight();
    if (normTop > sliderRatio) {
      scrolling = true;
      if (listener != null) {
        float normLeft = e.getX() / getWidth();
        listener.onPanChanged(normLeft);
      }
    }
    
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
    scrolling = true;
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {
    
    scrolling = true;
    
    // Drags in the slider strip follow the finger; elsewhere they shift the window by the finger's
    // movement scaled to the visible width.
    float normTop = e2.getY() / getHeight();
    if (normTop > sliderRatio) {
      float normLeft = e2.getX() / getWidth();
      if (listener != null)
        listener.onPanChanged(normLeft);
    } else {
      // distanceX is the old x minus the new one, so dragging left moves toward later data; a 1000
      // px view, width 0.5 and distanceX 100 raise the start by 0.05.
      setViewport(viewStart + distanceX / getWidth() * viewWidth, viewWidth);
    }
    
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
    if (scrolling)
      return;
    
    try {
      float normLeft = e.getX() / getWidth();
      float normTop = e.getY() / getHeight();
      
      // Maps the press from view fraction to data fraction: start 0.2, width 0.5 and a press at
      // 0.4 of the width give 0.4.
      float currentPoint = (float) ((float) (normLeft * viewWidth) + viewStart);
      if (listener != null) {
        // Presses in the slider strip pan; elsewhere the data fraction goes to onZoomChanged.
        if (normTop > sliderRatio)
          listener.onPanChanged(normLeft);
        else
          listener.onZoomChanged(currentPoint);
      }
    } catch (Exception e2) {
    }
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    Log.d("GRAPH", "onSingleTapUp()");
    return true;
  }

  public final double getViewStart() {
    return viewStart;
  }

  public final double getViewWidth() {
    return viewWidth;
  }

  public final void setListener(GraphListener listener) {
    this.listener  = listener;
  }
}
