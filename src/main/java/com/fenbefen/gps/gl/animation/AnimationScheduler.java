/*
 * Runs timed animations. schedule files each task as pending (waiting out a start delay), delayed
 * (waiting for its parent to finish) or running. tick(ms) advances the tasks, feeds interpolated
 * progress to each task's Animator, promotes the children of finished tasks, then removes finished
 * tasks and runs their end actions. All public methods lock on the scheduler.
 */
package com.fenbefen.gps.gl.animation;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.MapRenderer;

import java.util.ArrayList;
import java.util.Iterator;

public final class AnimationScheduler
{
	ArrayList running = new ArrayList();
	ArrayList delayed = new ArrayList();
	ArrayList pending = new ArrayList();
	Runnable tickTask = new TickRunnable(this);

	final MapRenderer host;

	public AnimationScheduler(MapRenderer host)
	{
		this.host = host;
	}

	public final synchronized void start(AnimationTask task)
	{
		schedule(task, 0);
	}

	public final synchronized void schedule(AnimationTask task, int start)
	{
		task.finished = false;
		task.elapsed = 0;
		AnimationTask parent = task.parent;
		// A positive delay goes to pending whatever the parent's state, and tick later moves it
		// straight to running.
		if (start > 0)
		{
			task.delay = start;
			pending.add(task);
			return;
		}

		if (parent == null || parent.finished)
			running.add(task);
		else
			delayed.add(task);
	}

	public final synchronized void tick(int ms)
	{
		// Tracks the shortest remaining delay. For example, delays of 250 and 1200 after a 16 ms
		// tick leave 234, so a wake-up is posted for 234 ms.
		int newDelay = Integer.MAX_VALUE;
		for (int i = 0; i < pending.size(); i++)
		{
			AnimationTask task = (AnimationTask) pending.get(i);
			task.delay -= ms;
			if (task.delay <= 0)
			{
				pending.remove(i);
				running.add(task);
				i--;
			}
			else if (task.delay < newDelay)
				newDelay = task.delay;
		}

		if (newDelay > 100 && newDelay < 60000)
			FidgetApplication.postToMainThreadDelayed(tickTask, newDelay);

		// Clamped so that a long gap, say 500 ms, advances running tasks by only 100 ms.
		if (ms > 100)
			ms = 100;

		boolean stateChanged = false;
		// c is read once, so children promoted during this pass start advancing on the next tick.
		for (int i = 0, c = running.size(); i < c; i++)
		{
			AnimationTask task = (AnimationTask) running.get(i);
			if ((task.elapsed += ms) > task.duration)
			{
				task.listener.setValue(task.interpolator.interpolate(1.0f));
				task.elapsed = task.duration;
				for (int j = 0; j < delayed.size(); j++)
				{
					AnimationTask ntask = (AnimationTask) delayed.get(j);
					if (ntask.parent == task)
					{
						delayed.remove(j);
						running.add(ntask);
						j--;
					}
				}
				task.finished = true;
				stateChanged = true;
			}
			else
			{
				task.listener.setValue(task.interpolator.interpolate((double) task.elapsed / task.duration));
			}

			task.listener.notifyListeners();
		}

		// Finished tasks are removed in a second pass, after every running task has had its update
		// for this tick.
		if (stateChanged)
		{
			for (Iterator iterator = running.iterator(); iterator.hasNext();)
			{
				AnimationTask task = (AnimationTask) iterator.next();
				if (task.finished)
				{
					task.listener.setValue(task.interpolator.interpolate(1.0f));
					task.listener.notifyListeners();
					if (task.endAction != null)
						task.endAction.run();
					iterator.remove();
				}
			}
		}
	}

	public final synchronized boolean hasActive()
	{
		return running.size() > 0;
	}
}
