/*
 * Background thread that keeps the track markers' data in step with the viewport. It sleeps on
 * pendingState for up to 15 seconds, or until a viewport change or a high-quality draw wakes it.
 * It then snapshots the active markers and calls updateProvider on those whose scale is off, or on
 * all of them when 15 seconds have passed or a HIFI draw is pending. An interrupt ends the loop.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.cache.BoundingBox;
import com.fenbefen.gps.common.ViewportListener;

final class UpdateThread extends Thread implements ViewportListener
{

	final TrackLayer owner;
	UpdateThread(TrackLayer owner)
	{
		super();
		this.owner = owner;			}


	/**
	 * Holds the latest viewport box and also serves as the lock and wait monitor shared with
	 * TrackLayer.draw.
	 */
	final BoundingBox pendingState = new BoundingBox();
	@Override
	public void run()
	{
		while (true)
		{
			BoundingBox updateTo = new BoundingBox();
			synchronized (pendingState)
			{
				try
				{
					pendingState.wait(15000);
				}
				catch (InterruptedException e)
				{
					// Interruption is the only way the loop ends.
					return;
				}					
			}
			long ts = System.currentTimeMillis();
			boolean fullUpdate = false;
			// A full update runs at most once per 15 seconds across all layers.
			if (TrackLayer.lastUpdateTime + 15000 < ts)
			{
				TrackLayer.lastUpdateTime = ts;
				fullUpdate = true;
			}
			LocationMarker[] items;
			synchronized (owner.activeItems)
			{
				// Copies the markers under the Vector's lock so the loop does not read the list
				// while draw rebuilds it.
				items = new LocationMarker[owner.activeItems.size()];
				owner.activeItems.toArray(items);
			}
			// Read once per pass; the flag is cleared after every marker has been handled.
			boolean hifiUpdate = owner.hifiPending;
			for (int q = 0; q < items.length; ++q)
			{
				LocationMarker ob = (LocationMarker) items[q];
				synchronized (pendingState)
				{
					// Re-read for each marker, so later markers see a viewport that changed during
					// the pass.
					updateTo.set(pendingState);
				}
				double renderedScale = updateTo.getZoomLevel();
				double des = ob.getProvider().getCurrent()
						.getScale();
				if (fullUpdate || hifiUpdate || Math.abs(renderedScale - des) > TrackLayer.angleThreshold / 2.0)
				{
					float aspect = owner.aspectRatio;
					ob.updateProvider(updateTo, fullUpdate);						
				}
			}
			if (hifiUpdate)
			{
				owner.hifiPending = false;
			}
		}
	}
	@Override
	public void onViewportChanged(BoundingBox to)
	{
		synchronized (pendingState)
		{
			// Centre, zoom and box are all written under the same lock the thread reads with.
			owner.centerPoint.setLatLng(to.getCenterLatitude(), to.getCenterLongitude());
			owner.zoomLevel = to.getZoomLevel();
			pendingState.set(to);
			pendingState.notifyAll();
		}
		
	}
	@Override
	public void onRefresh()
	{
		
	}
}
