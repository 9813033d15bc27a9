/*
 * An Android View whose hooks only schedule redraws. update, onViewportChanged and onRefresh each
 * post the same shared InvalidateRunnable to the view's queue. Any thread may call them, and the
 * task runs on the UI thread.
 */
package com.fenbefen.gps.gl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.map.layer.labels.LabelStore;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.common.ViewportListener;

/**
 * View over the map. It redraws when the offline map's label store or the viewport changes;
 * callers on other threads reach it through InvalidateRunnable.
 */
public final class WayPointsView extends View implements ViewportListener
{
	/**
	 * One instance shared by every post, so a change costs no allocation.
	 */
	final Runnable invalidateTask = new InvalidateRunnable(this);

	public WayPointsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void update(LabelStore labels)
	{
		// The label store itself is not read; any change just posts the task.
		post(invalidateTask);
	}

	@Override
	public void onViewportChanged(BoundingBox box)
	{
		post(invalidateTask);
	}

	@Override
	public void onRefresh()
	{
		post(invalidateTask);
	}
}
