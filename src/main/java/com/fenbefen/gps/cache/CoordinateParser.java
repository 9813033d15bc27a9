/*
 * Parses one line of text holding a latitude and a longitude. Each may be decimal degrees, degrees
 * and minutes, or degrees, minutes and seconds, with optional N/S/E/W or +/- markers before or
 * after it, and a comma, semicolon or whitespace between the two. parseCoordinates() matches the
 * trimmed line against one regular expression, converts the captured parts to signed decimal
 * degrees and stores them in the two fields the getters read. A line that fails leaves the fields
 * at their previous values, which start at 0.0.
 */
package com.fenbefen.gps.cache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoordinateParser {
	private Double latitude = 0.0;
	private Double longitude = 0.0;

	public final Double getLatitude() {
		return latitude;
	}

	public final Double getLongitude() {
		return longitude;
	}

	public final Boolean parseCoordinates(String line) {
		String latHemisphere = "N";
		String lonHemisphere = "";
		boolean success = false;
		// matches() must cover the whole string, so leading and trailing whitespace is removed
		// first.
		line = line.replaceAll("^\\s+", "");
		line = line.replaceAll("\\s+$", "");
		// Groups 1 to 5 are the latitude's leading marker, degrees, minutes, seconds and trailing
		// marker; groups 6 to 10 are the same parts for the longitude.
		final Pattern pattern = Pattern
				.compile(
						"([NSEW+-]{1})?\\s?([0-9\\.]{1,})[\\s\u00b0]?([0-9\\.]{1,})?[\\s']?([0-9\\.]{1,})?\"?([NSEW+-]{1})?\\s?[\\,\\s;]{1}\\s?([NSEW+-]{1})?\\s?([0-9\\.]{1,})[\\s\u00b0]?([0-9\\.]{1,})?[\\s']?([0-9\\.]{1,})?\"?([NSEW+-]{1})?",
						Pattern.CASE_INSENSITIVE);
		final Matcher matcher = pattern.matcher(line);
		if (matcher.matches()) {
			if (matcher.group(1) != null) {
				latHemisphere = matcher.group(1);
			}
			final Double latFirst = (matcher.group(2) != null ? parseNumber(matcher
					.group(2)) : null);
			final Double latSecond = (matcher.group(3) != null ? parseNumber(matcher
					.group(3)) : null);
			final Double latThird = (matcher.group(4) != null ? parseNumber(matcher
					.group(4)) : null);

			// When the latitude already had a leading marker, a marker after its numbers is taken
			// as the longitude's. Otherwise that marker belongs to the latitude and the longitude
			// defaults to E, which group 6 or 10 may still override.
			if (matcher.group(5) != null) {
				if (matcher.group(1) != null && matcher.group(5) != null) {
					lonHemisphere = matcher.group(5);
				} else {
					latHemisphere = matcher.group(5);
					lonHemisphere = "E";
				}
			} else {
				lonHemisphere = "E";
			}

			if (matcher.group(6) != null) {
				lonHemisphere = matcher.group(6);
			}
			final Double lonFirst = (matcher.group(7) != null ? parseNumber(matcher
					.group(7)) : null);
			final Double lonSecond = (matcher.group(8) != null ? parseNumber(matcher
					.group(8)) : null);
			final Double lonThird = (matcher.group(9) != null ? parseNumber(matcher
					.group(9)) : null);

			if (matcher.group(10) != null) {
				lonHemisphere = matcher.group(10);
			}

			// A NaN from an unparsable number refuses the line and keeps the previous values.
			if (Double.isNaN(dmsToDecimal(latFirst, latSecond, latThird, "") + dmsToDecimal(lonFirst, lonSecond, lonThird, ""))) {
				return false;
			}

			// Define degrees, minutes and seconds
			if (latFirst != null && latSecond != null && latThird != null) {
				this.latitude = dmsToDecimal(latFirst, latSecond, latThird, latHemisphere);
				this.longitude = dmsToDecimal(lonFirst, lonSecond, lonThird, lonHemisphere);
				success = true;
			} else {
				// The latitude's filled groups choose the format for both values. "N 45 30.5, E 9
				// 10.25" lands here: 45 + 30.5/60 = 45.508333 and 9 + 10.25/60 = 9.170833. A
				// latitude with seconds but no minutes matches no branch and returns false.
				if (latFirst != null && latSecond != null && latThird == null) {
					this.latitude = dmToDecimal(latFirst, latSecond, latHemisphere);
					this.longitude = dmToDecimal(lonFirst, lonSecond, lonHemisphere);
					success = true;
				} else {
					// Decimal form: "-33.9, 151.2" gives -33.9 and 151.2, since the longitude's
					// missing marker defaulted to E.
					if (latFirst != null && latSecond == null && latThird == null) {
						this.latitude = latFirst;
						if (latHemisphere.equalsIgnoreCase("S")
								|| latHemisphere.equalsIgnoreCase("-")) {
							this.latitude = -this.latitude;
						}
						this.longitude = lonFirst;
						if (lonHemisphere.equalsIgnoreCase("W") || lonHemisphere.equalsIgnoreCase("-")) {
							this.longitude = -this.longitude;
						}
						success = true;
					}
				}
			}
		}
		return success;
	}

	private static Double parseNumber(final String input) {
		// A string such as "1.2.3" matches the pattern but is no number; it gives NaN.
		Double v = Double.NaN;
		try {
			v = Double.parseDouble(input);
		} catch (Exception ignore) {
			// unparsable input counts as NaN
		}
		return v;
	}

	/**
	 * Missing parts count as 0, and S, W or - negate the sum. So 12, 30, 36 with "S" gives -(12 +
	 * 0.5 + 0.01) = -12.51. An empty hemisphere leaves the sign as it is, which the NaN check
	 * above relies on.
	 */
	private static Double dmsToDecimal(Double degrees, Double minute,
			Double second, final String hemisphere) {
		if (degrees == null) {
			degrees = 0.0;
		}
		if (minute == null) {
			minute = 0.0;
		}
		if (second == null) {
			second = 0.0;
		}

		Double value = degrees;
		value += (minute / 60);
		value += (second / 3600);

		if (hemisphere.equalsIgnoreCase("s") || hemisphere.equalsIgnoreCase("w")
				|| hemisphere.equalsIgnoreCase("-")) {
			value = -value;
		}

		return value;
	}

	private static Double dmToDecimal(Double degrees, Double minute,
			final String hemisphere) {
		if (degrees == null) {
			degrees = 0.0;
		}
		if (minute == null) {
			minute = 0.0;
		}

		Double value = degrees;
		value += (minute / 60);

		if (hemisphere.equalsIgnoreCase("s") || hemisphere.equalsIgnoreCase("w")
				|| hemisphere.equalsIgnoreCase("-")) {
			value = -value;
		}

		return value;
	}

	/**
	 * Two parsers are equal when their stored coordinates are equal, which matches hashCode.
	 */
	@Override
	public final boolean equals(Object obj) {
		boolean equal = false;
		if (obj != null && obj.getClass() == this.getClass()) {
			final CoordinateParser inst = (CoordinateParser) obj;
			equal = inst.latitude.equals(this.latitude)
					&& inst.longitude.equals(this.longitude);
		}
		return equal;
	}

	@Override
	public final int hashCode() {
		int hash = 7;
		hash = 59
				* hash
				+ (this.latitude != null ? this.latitude.hashCode()
						: 0);
		hash = 59
				* hash
				+ (this.longitude != null ? this.longitude.hashCode()
						: 0);
		return hash;
	}
}
