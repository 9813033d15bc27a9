/*
 * A Runnable that, when run, passes an ElevationProfile to the listener stored in that event.
 */
package com.fenbefen.gps.cache;

final class EventDispatchTask implements Runnable {
	final ElevationProfile event;

	EventDispatchTask(ElevationProfile event) {
		super();
		this.event = event;
	}

	@Override
	public final void run() {
		event.listener.onEvent(event);
	}
}
