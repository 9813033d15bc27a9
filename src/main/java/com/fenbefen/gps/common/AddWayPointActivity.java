/*
 * Shows the add-waypoint widget in a title-less, transparent window while keeping the GPS service
 * running. onCreate prepares the service when no instance exists, starts it, and hands the widget
 * the intent extras, this activity and an ActivityFinisher it can run to close the screen. The
 * widget listens for GPS updates only between onResume and onPause, and camera results are
 * forwarded to it.
 */
package com.fenbefen.gps.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.ui.AddWaypointWidget;

public class AddWayPointActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		boolean serviceIsRunning = GPSService.getInstance() != null;
		if(!serviceIsRunning)
			GPSService.prepareStart();
	    startService(new Intent(this, GPSService.class));
	    // The title feature must be dropped before setContentView, because Android rejects feature
	    // requests once content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    setContentView(R.layout.add_waypoint);

	    widget = (AddWaypointWidget) findViewById(R.id.top);
	    widget.init(getIntent().getExtras(), this, new ActivityFinisher(this));
	}
	
	AddWaypointWidget widget;

	@Override
	protected void onStart() 
	{
		super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.c();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
        FlurryAgent.onEndSession(this);
	}

	@Override 
	public void onResume()
	{
	    super.onResume();
	    GPSService.addListener(widget);
	}
	
	@Override
	public void onPause()
	{
		GPSService.removeListener(widget);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() 
	{
		GPSService service = GPSService.getInstance();
		if(service != null)
			service.onClientClosed();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		widget.onCameraResult(resultCode);
	}	
}
