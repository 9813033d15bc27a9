/*
 * Orders Runnables by descending progress; ProgressTask instances use getProgress, and every other
 * Runnable counts as 0.
 */
package com.fenbefen.gps;

import com.fenbefen.gps.util.ProgressTask;

import java.util.Comparator;

final class PriorityComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		Runnable run1 = (Runnable)obj1;
		Runnable run2 = (Runnable)obj2;
		int p1 = PriorityComparator.priorityOf(run1);
		int p2 = PriorityComparator.priorityOf(run2);
		// Example: progress 30 against 70 gives a diff of 40, so compare returns 1 and the 70 task
		// sorts first. Only the sign of the difference is returned.
		int diff = p2 - p1;
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}

	private static int priorityOf(Runnable runnable) {
		int priority = 0;
		if (runnable instanceof ProgressTask) {
			priority = ((ProgressTask)runnable).getProgress();
		}
		return priority;
	}
}
