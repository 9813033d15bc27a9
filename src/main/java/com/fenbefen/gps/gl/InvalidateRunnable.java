/*
 * A Runnable that, when run, invalidates the given WayPointsView and then forces it to lay out
 * again.
 */
package com.fenbefen.gps.gl;

final class InvalidateRunnable implements Runnable
{
	final WayPointsView owner;
	
	
	InvalidateRunnable(WayPointsView owner) {
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.invalidate();
		owner.forceLayout();
	}
}
