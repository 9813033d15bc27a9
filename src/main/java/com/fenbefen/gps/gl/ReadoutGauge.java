/*
 * Drives a row of LazyMapLayer cells added to one OverlayGroup. setText shows a string by giving
 * each cell the glyph position of one character. setValue maps a reading from the input range to
 * the output range and applies it as roll, as a texture rect between startRect and endRect, and as
 * a placement between baseRect and trackRect. updateVisibility sets inRange from the zoom level,
 * and setValue later reads it.
 */
package com.fenbefen.gps.gl;

import android.graphics.RectF;

import com.fenbefen.gps.track.filter.SmoothingFilter;
import com.fenbefen.gps.common.DataType;
import com.fenbefen.gps.common.Measurement;
import com.fenbefen.gps.ui.CharMapItem;
import com.fenbefen.gps.ui.FloatPoint;

/**
 * This class manages a set of LazyMapLayer instances, and modifies
 * them so they display data in digital displays or spinning arrows.
 */
public final class ReadoutGauge {
	DataType type;
	Measurement dataState;
	int cellCount;
	final LazyMapLayer[] cells;
	final OverlayGroup container;
	
	/**
	 * Zoom range in which cells are shown, with both ends inclusive.
	 */
	int minVisible = 1, maxVisible = Integer.MAX_VALUE;
	/**
	 * At these defaults the limits fail the range test in setValue, so values pass through
	 * unmapped and ratio stays 0.
	 */
	double minValue = -Double.MAX_VALUE, maxValue = Double.MAX_VALUE;
	double outMin = 0.0, outMax = 360.0; 
	float spacing;
	float alpha;
	boolean inRange, rightAlign;
	RectF startRect, endRect, lerpRect;
	RectF trackRect;
	RectF trackScratch;
	RectF baseRect = new RectF();
	
	SmoothingFilter item;
	
	public ReadoutGauge(DataType type, Measurement dataState, OverlayGroup group, int cellCount, RectF rect, boolean rightAlign) {
		this.type = type;
		this.dataState = dataState;
		this.container = group;
		this.cellCount = cellCount;
		
		this.rightAlign = rightAlign;
		
		cells = new LazyMapLayer[cellCount];
		
		// All cells share the group's current top row count as z order, as well as the group's
		// matrix and the same rectangle.
		int zOrder = group.getTopRowCount();
		
		baseRect.set(rect);
		
		for (int i = 0; i < cellCount; ++i) {
			cells[i] = new LazyMapLayer(group);
			cells[i].onMatrixChanged(group.getMatrix());
			group.addLayer(cells[i], true, zOrder, rect);
		}
	}
	
	public final synchronized void release() {
		for (int i=0; i<cells.length; ++i) {
			if (cells[i] != null) {
				
				container.removeLayer(cells[i]);
				cells[i] = null;
			}
		}
	}
	
	public final int getCellCount() {
		return cellCount;
	}
	
	public final void setMinVisible(int v) {
		minVisible = v;
	}
	
	public final void setMaxVisible(int v) {
		maxVisible = v;
	}
	
	public final double getMinValue() {
		return minValue;
	}
	
	public final void setMinValue(double v) {
		minValue = v;
	}
	
	public final double getMaxValue() {
		return maxValue;
	}
	
	public final void setMaxValue(double v) {
		maxValue = v;
	}
	
	public final void setOutMin(double d) {
		outMin = d;
	}
	
	public final void setOutMax(double d) {
		outMax = d;
	}
	
	public final DataType getType() {
		return type;
	}
	
	public final void updateVisibility(int zoomLevel) {
		inRange = (zoomLevel >= minVisible) && (zoomLevel <= maxVisible);
		for (LazyMapLayer item : cells) {
			if (item != null) {
				item.setVisible(inRange);
			}
		}
	}
	
	
	/** Set the point of one cell.
	 * 
	 * @param index index of the cell to modify
	 * @param xy point to hand to the cell
	 */
	public final void setCell(int index, FloatPoint xy) {
		cells[index].requestPosition(xy);
	}
	
	public final void setText(String text) {
		// Only cells.length - 1 cells receive characters, so text is padded to that length and any
		// extra characters are ignored; with 4 cells, a right-aligned "7" becomes two spaces then
		// 7, and the last cell keeps what it had.
		int i = cells.length - 1;
		
		while (text.length() < i) {
			// pad with spaces, in front when right-aligned
			if (rightAlign) {
				text = ' ' + text;
			} else {
				text += ' ';
			}
		}
		
		
		for (i = 0; i < cells.length - 1; ++i) {
			cells[i].requestPosition(CharMapItem.of(text.charAt(i)));
		}
	}
	
	public final void setValue(double val, boolean rotate) {
		
		double ratio = 0d;
		
		// Mapping happens only when both limits lie inside these bounds; e.g. limits 0 and 200
		// with output 0 to 360 turn 50 into ratio 0.25 and value 90, while 250 is clamped to 200
		// and gives 360.
		if (minValue > -10000000 && maxValue < 1000000) {
			if (val < minValue) {
				val = minValue;
			} else if (val > maxValue) {
				val = maxValue;
			}
			
			ratio = (val - minValue) / (maxValue - minValue);
			
			val = outMin + (outMax - outMin) * ratio;
		}
		
		RectF useRect = null;
		
		// An endRect without a startRect is ignored, and a startRect alone is applied unchanged.
		if (startRect != null) {
			if (endRect != null) {
				interpolate(lerpRect, startRect, (float)ratio, endRect);
				
				useRect = lerpRect;
			} else {
				useRect = startRect;
			}
		}
		
		LazyMapLayer item;
		
		for (int i = 0; i < cells.length; ++i) {
			item = cells[i];
			
			if (rotate) {
				item.setRoll((float)val);
			}
			
			if (useRect != null) {
				item.setTexRect(useRect);
			}
			
			// The interpolated placement is the same for every cell, so each cell is moved to one
			// shared rectangle.
			if (trackRect != null) {
				interpolate(trackScratch, baseRect, (float)ratio, trackRect);
				container.updateItem(item, trackScratch);
			}
			
			// Visibility is only switched on here; hiding a gauge that is out of range is left to
			// updateVisibility.
			if (inRange) {
				item.setVisible(true);
			}
			item.requestRedraw();
		}
	}
	
	public final void refresh() {
		switch (type) {
		// A digital gauge is cleared by filling its cells with spaces. An image gauge with no data
		// is left alone; otherwise it falls through to the string case, which hides the first
		// cell.
		case digital:
			setText("");
			break;
			
		case image:
			if (dataState == Measurement.nodata) {
				return;
			}
		case string:
			cells[0].setVisible(false);
			cells[0].requestRedraw();
		default:
		
			break;
		}
	}
	
	public final float getAlpha() {
		return alpha;
	}
	
	public final void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	public final float getSpacing() {
		return spacing;
	}
	
	public final void setSpacing(float spacing) {
		this.spacing = spacing;
	}
	
	public final boolean isInRange() {
		return inRange;
	}
	
	/**
	 * Interpolates each edge linearly: ratio 0 gives start, 1 gives end and 0.5 the midpoint.
	 */
	private static void interpolate(RectF result, RectF start, float ratio, RectF end) {
		result.left = start.left + (end.left - start.left) * ratio;
		result.right = start.right + (end.right - start.right) * ratio;
		result.top = start.top + (end.top - start.top) * ratio;
		result.bottom = start.bottom + (end.bottom - start.bottom) * ratio;
	}
	
	/**
	 * The shared lerpRect is allocated the first time either end rect is set.
	 */
	public final void setStartRect(RectF rectF) {
		startRect = rectF;
		if (startRect != null && lerpRect == null) {
			lerpRect = new RectF();
		}
	}
	
	public final void setEndRect(RectF b) {
		endRect = b;
		if (endRect != null && lerpRect == null) {
			lerpRect = new RectF();
		}
	}
	
	public final void setTrackRect(RectF rect) {
		trackRect = rect;
		trackScratch = new RectF();
	}
	
	public final SmoothingFilter getItem() {
		return item;
	}
	
	public final void setItem(SmoothingFilter item) {
		this.item = item;
	}

	public final Measurement getDataState() {
		return dataState;
	}
	
}
