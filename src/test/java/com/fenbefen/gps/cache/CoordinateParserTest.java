/*
 * Feeds CoordinateParser strings in decimal, degrees-minutes and degrees-minutes-seconds form and
 * checks the latitude and longitude it keeps. A refused string returns false and leaves the last
 * good pair in place. One parser is reused across calls, so each getter reads what the latest
 * successful parse stored.
 */
package com.fenbefen.gps.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Typed waypoint coordinates: decimal, degrees-minutes and degrees-minutes-seconds; junk is refused. */
public class CoordinateParserTest {

	@Test
	public void readsDecimalDmAndDmsWithHemispheres() {
		CoordinateParser parser = new CoordinateParser();
		// Surrounding spaces are accepted, and the signs give the hemispheres.
		assertTrue(parser.parseCoordinates(" -33.9, 18.4 "));
		assertEquals(-33.9, parser.getLatitude(), 1e-9);
		assertEquals(18.4, parser.getLongitude(), 1e-9);

		// 48 30 is 48 + 30/60 = 48.5; W makes 14 + 15/60 negative, giving -14.25.
		assertTrue(parser.parseCoordinates("N48 30, W14 15"));
		assertEquals(48.5, parser.getLatitude(), 1e-9);
		assertEquals(-14.25, parser.getLongitude(), 1e-9);

		// 50 + 30/60 + 36/3600 = 50.51, negated for S; 10 + 36/3600 = 10.01; a single space
		// separates the pair.
		assertTrue(parser.parseCoordinates("50\u00b030'36\"S 10\u00b00'36\"E"));
		assertEquals(-50.51, parser.getLatitude(), 1e-9);
		assertEquals(10.01, parser.getLongitude(), 1e-9);
	}

	@Test
	public void refusesTextAndKeepsThePreviousValues() {
		CoordinateParser parser = new CoordinateParser();
		assertTrue(parser.parseCoordinates("1.5, 2.5"));
		// Neither plain text nor an empty string parses, so the 1.5, 2.5 pair stays.
		assertFalse(parser.parseCoordinates("not a place"));
		assertFalse(parser.parseCoordinates(""));
		assertEquals(1.5, parser.getLatitude(), 1e-9);
		assertEquals(2.5, parser.getLongitude(), 1e-9);
	}
}
