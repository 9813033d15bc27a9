package com.fenbefen.gps.render;

final class TaskRunnable implements Runnable {
	final CoalescingTask owner;
	TaskRunnable(CoalescingTask owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		synchronized( owner ) {
			// Cleared before doWork, so a trigger arriving during the work is not lost.
			owner.scheduled = false;
		}
		owner.doWork();
		boolean b;
		synchronized( owner ) {
			b = owner.scheduled;
			owner.scheduled = false;
		}
		if( b )
			owner.schedule();
	}
}
