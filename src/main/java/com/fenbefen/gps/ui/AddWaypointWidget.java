/*
 * Form for creating a waypoint. init wires up the inflated child views, so it must run after they
 * exist. It makes sure the GPS service is running and asks it for location updates. Icon taps send
 * a waypoint type to the service, and the picture button has the camera save a photo to the
 * service's photo file. updateCreateButton parses the typed coordinates and enables Create either
 * with a GPS fix and an empty field, or with valid typed coordinates.
 */
package com.fenbefen.gps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.GpsServiceListener;
import com.fenbefen.gps.cache.CoordinateParser;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.util.LocationUtils;

import java.io.File;

public class AddWaypointWidget extends LinearLayout implements GpsServiceListener
{
	ActionCallback listener;
	EditText waypointName;
	View contentView;
	Activity activity;
	Button cancelButton, createButton, addPictureButton;

	CoordinateParser coordParser = new CoordinateParser();
	EditText coordsEdit;
	TextView pasteView;

	TextWatcher coordsWatcher = new AddWaypointTextWatcher(this);

	public AddWaypointWidget(Context context)
	{
		super(context);
	}

    public AddWaypointWidget(Context context, AttributeSet attrs)
	{
        super(context, attrs);
    }

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	public final void init(Bundle state, Activity activity, ActionCallback l)
	{
		this.activity = activity;
		this.listener = l;
		if (GPSService.getInstance() == null)
            GPSService.ensureRunning();

		cancelButton = (Button) findViewById(R.id.cancel_addwaypoint);
		createButton = (Button) findViewById(R.id.create_waypoint);
		// The initial state depends on the fix alone; updateCreateButton later also weighs the
		// coordinate field.
		createButton.setEnabled(GPSService.hasLocation());
		addPictureButton = (Button) findViewById(R.id.add_picture);

		coordsEdit = (EditText) findViewById(R.id.coords_edit);
		pasteView = (TextView) findViewById(R.id.paste);

		coordsEdit.addTextChangedListener(coordsWatcher);

		// Restores saved coordinates, with NaN marking a missing key, and both must be present.
		// For example, 48.2 and 16.37 become "48.2, 16.37".
		if (state != null)
		{
			double lat = state.getDouble("lat", Double.NaN);
			double lon = state.getDouble("lon", Double.NaN);
			if (!Double.isNaN(lat) && !Double.isNaN(lon))
				coordsEdit.setText("" + lat + ", " + lon);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			pasteView.setOnClickListener(new AddWaypointClickListener(this));
		else
			pasteView.setVisibility(View.GONE);

		// The hint shows the current fix in the same "lat, lon" form that the field accepts.
		if (GPSService.hasLocation())
		{
			Location p = GPSService.getLastLocation();
			coordsEdit.setHint("" + p.getLatitude() + ", " + p.getLongitude());
		}


		cancelButton.setOnClickListener(new AddWaypointStopClickListener(this));
		addPictureButton.setOnClickListener(new AddWaypointToggleClickListener(this));
		createButton.setOnClickListener(new AddWaypointSubmitListener(this));

		findViewById(R.id.icon_animals).setOnClickListener(new WaypointSelectListener(this, "animals"));
		findViewById(R.id.icon_attention).setOnClickListener(new WaypointSelectListener(this, "attention"));
		findViewById(R.id.icon_baggage).setOnClickListener(new WaypointSelectListener(this, "baggage"));
		findViewById(R.id.icon_car).setOnClickListener(new WaypointSelectListener(this, "car"));
		findViewById(R.id.icon_cross).setOnClickListener(new WaypointSelectListener(this, "cross"));
		findViewById(R.id.icon_eat).setOnClickListener(new WaypointSelectListener(this, "eat"));
		findViewById(R.id.icon_gas).setOnClickListener(new WaypointSelectListener(this, "gas"));
		findViewById(R.id.icon_hotel).setOnClickListener(new WaypointSelectListener(this, "hotel"));
		findViewById(R.id.icon_house).setOnClickListener(new WaypointSelectListener(this, "house"));

		waypointName = (EditText) findViewById(R.id.waypoint_name);
		waypointName.setText("Way Point");
		waypointName.setSelection("Way Point".length());
		
		// The start time is set only when no recording is running or starting.
		if (!GPSService.isRecording() && !GPSService.isStarting())
			GPSService.setStartTime(System.currentTimeMillis());
		GPSService.requestLocationUpdates();
	}

	final void pasteCoords()
	{
		CharSequence text = LocationUtils.readClipboard();
		// Clipboard text of three characters or fewer is ignored.
		if (text != null && text.length() > 3)
			coordsEdit.setText(text);
	}

	static void sendToService(String type)
	{
		GPSService service = GPSService.getInstance();
		// Without a running service, the chosen type is dropped.
		if (service != null)
			service.setWaypointType(type);
	}

	final void launchCamera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = GPSService.getPhotoFile();
		// Any earlier photo is deleted first so that it is not left behind in place of the new
		// capture.
		if (file.exists())
			file.delete();

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, 0);
	}

	public static void onCameraResult(int result)
	{
		// RESULT_OK keeps the photo; a cancel or any other code deletes whatever the camera left
		// behind.
		if (result == Activity.RESULT_OK)
			return;

		File file = GPSService.getPhotoFile();
		if (file.exists())
			file.delete();
	}

	final void updateCreateButton()
	{
		// do we have gps fix?

		boolean gpsFix = GPSService.hasLocation();

		String c = coordsEdit.getText().toString();
		boolean coordsInput = c.length() > 0;

		boolean coordsValid = false;

		if (c.length() > 0)
		{
			coordsValid = coordParser.parseCoordinates(c);
			// Invalid coordinates are shown in light red, valid ones in white.
			coordsEdit.setTextColor(coordsValid ? 0xFFFFFFFF : 0xFFFF5555);
		}

		// Cases: a fix with an empty field enables the button, and valid coordinates enable it
		// with or without a fix. Invalid text disables it, and so does an empty field with no fix.
		boolean enabled = (gpsFix && !coordsInput) || (coordsInput && coordsValid);
		createButton.setEnabled(enabled);
	}

	@Override
	public final void onServiceChanged(GPSService service)
	{
		// Hands the change to ServiceReadyCallback on the main thread, where the views may be
		// touched.
		FidgetApplication.postToMainThread(new ServiceReadyCallback(this));
	}
}
