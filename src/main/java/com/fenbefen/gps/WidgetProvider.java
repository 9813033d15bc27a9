/*
 * Home-screen widget that shows a compass and a track-recording toggle. updateWidgets rebuilds
 * each widget from scratch: click targets for adding a waypoint, opening MainActivity and toggling
 * recording, a record or stop image, and a compass frame chosen from the current bearing.
 * Refreshes come from the system widget callbacks, from any broadcast this receiver gets, and from
 * GPSService through onServiceChanged once onEnabled has registered an instance. Static fields
 * carry state between provider objects, because a manifest receiver gets a new instance per
 * broadcast.
 */
package com.fenbefen.gps;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.common.AddWayPointActivity;
import com.fenbefen.gps.free.R;

public class WidgetProvider extends AppWidgetProvider implements GpsServiceListener {
	
	/**
	 * Custom action that makes onReceive run onUpdate for all of this provider's widgets.
	 */
	final String updateAction = "com.fenbefen.gps.widget.WIDGET_UPDATE";
	/**
	 * Set by onEnabled and cleared by onDisabled.
	 */
	Context context;
	/**
	 * Shared Paint with bitmap filtering, configured once in the static initializer below.
	 */
	static Paint paint = new Paint();
	static {
		paint.setFilterBitmap(true);
	}
	
	/**
	 * 120 compass frames, one per 3 degrees from 0 to 357; updateWidgets picks one by the
	 * normalized heading.
	 */
	static int[] compassImages = {
		R.drawable.rot_compass_0
		, R.drawable.rot_compass_3
		, R.drawable.rot_compass_6
		, R.drawable.rot_compass_9
		, R.drawable.rot_compass_12
		, R.drawable.rot_compass_15
		, R.drawable.rot_compass_18
		, R.drawable.rot_compass_21
		, R.drawable.rot_compass_24
		, R.drawable.rot_compass_27
		, R.drawable.rot_compass_30
		, R.drawable.rot_compass_33
		, R.drawable.rot_compass_36
		, R.drawable.rot_compass_39
		, R.drawable.rot_compass_42
		, R.drawable.rot_compass_45
		, R.drawable.rot_compass_48
		, R.drawable.rot_compass_51
		, R.drawable.rot_compass_54
		, R.drawable.rot_compass_57
		, R.drawable.rot_compass_60
		, R.drawable.rot_compass_63
		, R.drawable.rot_compass_66
		, R.drawable.rot_compass_69
		, R.drawable.rot_compass_72
		, R.drawable.rot_compass_75
		, R.drawable.rot_compass_78
		, R.drawable.rot_compass_81
		, R.drawable.rot_compass_84
		, R.drawable.rot_compass_87
		, R.drawable.rot_compass_90
		, R.drawable.rot_compass_93
		, R.drawable.rot_compass_96
		, R.drawable.rot_compass_99
		, R.drawable.rot_compass_102
		, R.drawable.rot_compass_105
		, R.drawable.rot_compass_108
		, R.drawable.rot_compass_111
		, R.drawable.rot_compass_114
		, R.drawable.rot_compass_117
		, R.drawable.rot_compass_120
		, R.drawable.rot_compass_123
		, R.drawable.rot_compass_126
		, R.drawable.rot_compass_129
		, R.drawable.rot_compass_132
		, R.drawable.rot_compass_135
		, R.drawable.rot_compass_138
		, R.drawable.rot_compass_141
		, R.drawable.rot_compass_144
		, R.drawable.rot_compass_147
		, R.drawable.rot_compass_150
		, R.drawable.rot_compass_153
		, R.drawable.rot_compass_156
		, R.drawable.rot_compass_159
		, R.drawable.rot_compass_162
		, R.drawable.rot_compass_165
		, R.drawable.rot_compass_168
		, R.drawable.rot_compass_171
		, R.drawable.rot_compass_174
		, R.drawable.rot_compass_177
		, R.drawable.rot_compass_180
		, R.drawable.rot_compass_183
		, R.drawable.rot_compass_186
		, R.drawable.rot_compass_189
		, R.drawable.rot_compass_192
		, R.drawable.rot_compass_195
		, R.drawable.rot_compass_198
		, R.drawable.rot_compass_201
		, R.drawable.rot_compass_204
		, R.drawable.rot_compass_207
		, R.drawable.rot_compass_210
		, R.drawable.rot_compass_213
		, R.drawable.rot_compass_216
		, R.drawable.rot_compass_219
		, R.drawable.rot_compass_222
		, R.drawable.rot_compass_225
		, R.drawable.rot_compass_228
		, R.drawable.rot_compass_231
		, R.drawable.rot_compass_234
		, R.drawable.rot_compass_237
		, R.drawable.rot_compass_240
		, R.drawable.rot_compass_243
		, R.drawable.rot_compass_246
		, R.drawable.rot_compass_249
		, R.drawable.rot_compass_252
		, R.drawable.rot_compass_255
		, R.drawable.rot_compass_258
		, R.drawable.rot_compass_261
		, R.drawable.rot_compass_264
		, R.drawable.rot_compass_267
		, R.drawable.rot_compass_270
		, R.drawable.rot_compass_273
		, R.drawable.rot_compass_276
		, R.drawable.rot_compass_279
		, R.drawable.rot_compass_282
		, R.drawable.rot_compass_285
		, R.drawable.rot_compass_288
		, R.drawable.rot_compass_291
		, R.drawable.rot_compass_294
		, R.drawable.rot_compass_297
		, R.drawable.rot_compass_300
		, R.drawable.rot_compass_303
		, R.drawable.rot_compass_306
		, R.drawable.rot_compass_309
		, R.drawable.rot_compass_312
		, R.drawable.rot_compass_315
		, R.drawable.rot_compass_318
		, R.drawable.rot_compass_321
		, R.drawable.rot_compass_324
		, R.drawable.rot_compass_327
		, R.drawable.rot_compass_330
		, R.drawable.rot_compass_333
		, R.drawable.rot_compass_336
		, R.drawable.rot_compass_339
		, R.drawable.rot_compass_342
		, R.drawable.rot_compass_345
		, R.drawable.rot_compass_348
		, R.drawable.rot_compass_351
		, R.drawable.rot_compass_354
		, R.drawable.rot_compass_357
	};

	/**
	 * Loops over the given widget IDs and pushes a complete view to each, so an empty ID array
	 * updates nothing.
	 */
	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean trackRecording) {
		for (int id : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			views.setOnClickPendingIntent(R.id.add_waypoint, PendingIntent.getActivity(context, 0, new Intent(context, AddWayPointActivity.class), 0));
			views.setOnClickPendingIntent(R.id.open_app, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
			// The record button sends TOGGLE_TRACK back to this provider as a broadcast, which
			// onReceive handles.
			Intent intent = new Intent(context, WidgetProvider.class);
			intent.setAction(TOGGLE_TRACK);
			views.setOnClickPendingIntent(R.id.track_record, PendingIntent.getBroadcast(context, 0, intent, 0));
			// The record image is set on every update, since each one replaces the whole view, and
			// the state is stored in the static field.
			views.setImageViewResource(R.id.track_record, trackRecording ? R.drawable.stop_clean : R.drawable.rec_clean);
			WidgetProvider.trackRecording = trackRecording;
			// normalize the heading into 0..360 to pick the matching compass frame
			float pan = - GPSService.getCompassBearing(true);
			while (pan < 0) {
				pan += 360;
			}
			while (pan > 360) {
				pan -= 360;
			}
			// Example: a bearing of 90 gives pan -90, which is raised to 270, so the index is
			// (270/360)*120 = 90, the rot_compass_270 frame. A pan of exactly 360 gives 120 % 120
			// = 0.
			int compassIndex = ((int) ((pan / 360f) * compassImages.length)) % compassImages.length;
			views.setImageViewResource(R.id.compass_image, compassImages[compassIndex]);
			appWidgetManager.updateAppWidget(id, views);
		}
	}

	/**
	 * Last recording state passed to updateWidgets; it is static so it survives between provider
	 * instances.
	 */
	static boolean trackRecording;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Takes the recording state from GPSService rather than from the static field.
		updateWidgets(context, appWidgetManager, appWidgetIds, GPSService.isRecording());
	}
	
	@Override
	public void onEnabled(Context context) {
		// Registers this instance with GPSService so that onServiceChanged refreshes the widgets;
		// registered keeps the reference for onDisabled.
		this.context = context;
		registered = this;
		GPSService.addListener(this);
		widgetsActive = true;
		FlurryAgent.logEvent("widget enabled");
	}
	
	/** The instance onEnabled registered; onDisabled may reach another instance. */
	static WidgetProvider registered;

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Unregisters through the static reference, whichever instance set it, and then clears
		// that reference.
		GPSService.removeListener(registered);
		registered = null;
		this.context = null;
		widgetsActive = true;
	}

	/**
	 * Cache for hasWidgets. While it is true, each call asks AppWidgetManager for this provider's
	 * widget IDs. Once no IDs are found it turns false, and the lookups stop until onEnabled or
	 * onDisabled sets it true again.
	 */
	static volatile boolean widgetsActive = true;
	static public boolean hasWidgets() {
		if (widgetsActive) {
			Context context = FidgetApplication.getInstance().getApplicationContext();
			ComponentName cn = new ComponentName(context, WidgetProvider.class);
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			int[] ids = awm.getAppWidgetIds(cn);
			// Example: with no widgets placed, the first call finds an empty array, sets the flag
			// false and returns false; every later call returns false without a lookup.
			if (ids == null || ids.length == 0) {
				widgetsActive = false;
			}
		}
		return widgetsActive;
	}

	/**
	 * Action wired to the record button by updateWidgets and matched in onReceive.
	 */
	public final static String TOGGLE_TRACK = "com.fenbefen.gps.action.TOGGLE_TRACK";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super dispatches the standard widget broadcasts to onUpdate, onEnabled and onDisabled
		// before the actions below are checked.
		super.onReceive(context, intent);
		if (updateAction.equals(intent.getAction())) {
			ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(componentName));
		}
		else if (TOGGLE_TRACK.equals(intent.getAction())) {
			// If the service is running, recording is stopped or started directly. If not, the
			// service and recording are prepared and the service is started, and isRecording stays
			// false.
			boolean isRecording = false;
			GPSService service = GPSService.getInstance();
			if (service != null) {
				isRecording = GPSService.isRecording();
				if (isRecording) {
					service.stopRecording(context.getResources());
				} else {
					service.startRecording();
				}
			} else {
				GPSService.prepareService();
				GPSService.prepareRecording();
				ComponentName cn = context.startService(new Intent(context, GPSService.class));
				if (cn == null) {
					Log.d("err", "can't create service");
				}
			}
			ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// The widgets show the state after the toggle without waiting for the service; for
			// example, a tap while no service is running shows the stop image.
			updateWidgets(context, manager, manager.getAppWidgetIds(componentName), !isRecording);
			FlurryAgent.logEvent("record track in widget tapped");
		}
		else {
			// Any other broadcast also refreshes all widgets, including the standard update that
			// super has already passed to onUpdate.
			ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			updateWidgets(context, manager, manager.getAppWidgetIds(componentName), GPSService.isRecording());
		}
	}

	@Override
	public final void onServiceChanged(GPSService service) {
		// Uses the service as the Context to look up this provider's widget IDs, then refreshes
		// them with the current recording state.
		ComponentName componentName = new ComponentName(service.getPackageName(), getClass().getName());
		AppWidgetManager manager = AppWidgetManager.getInstance(service);
		updateWidgets(service, manager, manager.getAppWidgetIds(componentName), GPSService.isRecording());
	}
}
