package com.fenbefen.gps.gl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.map.layer.labels.LabelStore;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.common.ViewportListener;

/**
 * View over the map. It keeps the offline map's label store and redraws when the store or the
 * viewport changes; callers on other threads reach it through InvalidateRunnable.
 */
public final class WayPointsView extends View implements ViewportListener
{
	LabelStore labels;
	final Runnable invalidateTask = new InvalidateRunnable(this);

	public WayPointsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void update(LabelStore labels)
	{
		this.labels = labels;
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
