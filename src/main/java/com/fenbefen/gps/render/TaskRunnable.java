/*
 * Clears the scheduled flag before doWork so triggers during the work schedule again; afterwards a
 * set flag is cleared and schedule is called once more.
 */
package com.fenbefen.gps.render;

final class TaskRunnable implements Runnable {
	final CoalescingTask owner;
	TaskRunnable(CoalescingTask owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		synchronized( owner ) {
			owner.scheduled = false;
		}
		owner.doWork();
		boolean triggeredAgain;
		synchronized( owner ) {
			triggeredAgain = owner.scheduled;
			owner.scheduled = false;
		}
		if( triggeredAgain )
			owner.schedule();
	}
}
