/*
 * Posted by the scheduler to fire when a pending start delay ends; it calls the host's setMapMode
 * with generic quality.
 */
package com.fenbefen.gps.gl.animation;

import com.fenbefen.gps.gl.RenderQuality;

final class TickRunnable implements Runnable
{
	final AnimationScheduler scheduler;

	TickRunnable(AnimationScheduler scheduler)
	{
		this.scheduler = scheduler;
	}

	@Override
	public final void run()
	{
		scheduler.host.setMapMode(RenderQuality.GENERIC, false);
	}
}
