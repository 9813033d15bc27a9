/*
 * Holds one animation's duration, progress counters, parent and target Animator, which the
 * scheduler reads and writes directly. finished starts true until the task is scheduled.
 */
package com.fenbefen.gps.gl.animation;

public final class AnimationTask
{
	int elapsed, delay;
	int duration;
	Animator listener;
	Runnable endAction;
	AnimationTask parent;
	boolean finished = true;

	Interpolator interpolator;

	public AnimationTask(int duration, Animator listener, Interpolator interpolator)
	{
		this.duration = duration;
		this.listener = listener;
		this.interpolator = interpolator;
		this.parent = null;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final void setEndAction(Runnable endAction)
	{
		this.endAction = endAction;
	}
}
