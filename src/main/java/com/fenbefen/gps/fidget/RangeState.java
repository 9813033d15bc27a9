/*
 * Three range states: no data, out of range and in range.
 */
package com.fenbefen.gps.fidget;

public enum RangeState {
	NO_DATA,
	OUT_OF_RANGE,
	IN_RANGE
}
