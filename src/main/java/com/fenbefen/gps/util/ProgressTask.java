/*
 * Background task that callers can poll for completion and progress, and cancel.
 */
package com.fenbefen.gps.util;

public interface ProgressTask extends Runnable
{
	boolean isFinished();
	int getProgress();
	void cancel();
}
