/*
 * Receives the warning messages DashboardManager reports while parsing dashboards.
 */
package com.fenbefen.gps.dashboard;

public interface Logger {
	public void log(String msg);
}
