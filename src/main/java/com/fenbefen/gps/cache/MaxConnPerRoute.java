/*
 * Per-route connection cap for ExpiringJsonLoader's HTTP client: eight, whatever the route.
 */
package com.fenbefen.gps.cache;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

final class MaxConnPerRoute implements ConnPerRoute {
	/**
	 * Always returns 8.
	 */
	public final int getMaxForRoute(HttpRoute unused) {
		return 8;
	}
}
