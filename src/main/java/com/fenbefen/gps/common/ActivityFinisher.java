/*
 * Adapts an action callback so that running it finishes the add-waypoint activity it was given.
 */
package com.fenbefen.gps.common;

import com.fenbefen.gps.ui.ActionCallback;

final class ActivityFinisher implements ActionCallback
{
	final AddWayPointActivity activity;
	
	ActivityFinisher(AddWayPointActivity act)
	{
		activity = act;
	}
	
	@Override
	public final void execute()
	{
		activity.finish();
	}
}
