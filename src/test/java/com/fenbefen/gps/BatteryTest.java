/*
 * Checks that a battery broadcast sent after start reaches the gauge. A level of 87 on a scale of
 * 100 shows as the text "87".
 */
package com.fenbefen.gps;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fenbefen.gps.common.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: the battery level gauge. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

	@Test
	public void batteryBroadcastReachesTheGauge() throws Exception {
		AppHost host = AppHost.start();
		// Sent after the start: Robolectric hands a sticky intent to the receiver inside registerReceiver,
		// before onCreate has found the GL view, where Android posts it to the main thread after onCreate.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 87).putExtra("scale", 100));
		// Idling delivers the broadcast to the activity's receiver; the frame that follows redraws
		// the gauge text.
		AppHost.idle();
		host.frame();
		assertEquals("87", PositionTest.text(host, Measurement.battery));
	}
}
