/*
 * Runs doWork through FidgetApplication.execute, dropping triggers made while a run is already
 * scheduled; TaskRunnable clears and rechecks the scheduled flag.
 */
package com.fenbefen.gps.render;

import com.fenbefen.gps.FidgetApplication;

public abstract class CoalescingTask {

	protected abstract void doWork();

	boolean scheduled;
	Runnable task = new TaskRunnable(this);

	final void schedule() {
		synchronized( this ) {
			if( scheduled )
				return;
			scheduled = true;
		}
		FidgetApplication.execute(task, true);
	}

	public final synchronized void trigger() {
		schedule();
	}
}
