/*
 * Paints a command button into a bitmap: a translucent rounded panel with a grey border, an icon
 * picked from the command type and the owning scene's DisplayState, and a one- or two-line label
 * beside the icon. drawOverlay takes the command from the primitive's owner Scene, casts it to
 * CommandNode and switches on its command three times: first to decide dimming, then for the icon,
 * then for the label. The Paints and scratch Rects are static, so all instances share them and
 * each call overwrites them; only bounds belongs to one instance.
 */
package com.fenbefen.gps.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.CommandNode;
import com.fenbefen.gps.cache.Command;
import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.SortType;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.IconLoader;
import com.fenbefen.gps.free.R;

public final class ButtonPainter implements BitmapOverlayRenderer {
	
	/**
	 * filterPaint smooths scaled icons; greyPaint does the same and also sets saturation to 0.4,
	 * where 0 would be grey and 1 unchanged, and is used for dimmed buttons.
	 */
	static final Paint filterPaint = new Paint();
	static final Paint greyPaint = new Paint();
	static {
		filterPaint.setFilterBitmap(true);
		greyPaint.setFilterBitmap(true);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0.4f);
		greyPaint.setColorFilter(new ColorMatrixColorFilter(cm));
	}
	static final Paint backgroundPaint = new Paint();
	static final Paint borderPaint = new Paint();
	static final Paint textPaint = new Paint();
	/**
	 * Same size as textPaint but with alpha 180 of 255, and used for the label of a dimmed button.
	 */
	static final Paint dimTextPaint = new Paint();
	static final Paint smallTextPaint = new Paint();
	static {
		textPaint.setTextSize(30);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(255, 255, 255, 255);
		
		dimTextPaint.setTextSize(30);
		dimTextPaint.setAntiAlias(true);
		dimTextPaint.setARGB(180, 255, 255, 255);
		
		smallTextPaint.setTextSize(15);
		smallTextPaint.setAntiAlias(true);
		smallTextPaint.setARGB(255, 255, 255, 255);
		
		// Black at alpha 100 of 255, so whatever lies under the panel shows through.
		backgroundPaint.setARGB(100, 0, 0, 0);
		
		
		borderPaint.setARGB(255, 180, 180, 180);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(5f);
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Scratch rectangles reused on every draw instead of being allocated each time.
	 */
	static final Rect iconRect = new Rect();
	static final Rect sourceRect = new Rect();
	static final RectF scratchRect = new RectF();
	
	
	final RectF bounds = new RectF();
	
	
	@Override
	public final void drawOverlay(Bitmap target, GlPrimitive prim) {
		TreeNode command = prim.getOwner().getCommand();
		Scene scene = prim.getOwner();
		DisplayState state = (scene != null ? scene.state : null);
		
		boolean dim = false;
		
		// getCommand() gives the command type. Only MORE and LESS can be dimmed, and only in the
		// Greyed state.
		switch (((CommandNode) command).getCommand()) {
		
		case MORE:
		case LESS:
			if (state == ItemState.Greyed) {
				dim = true;
			}
			break;
		
		default:
			break;
		}
		
		Canvas tempCanvas = new Canvas(target);
		
		
		bounds.set(0, 0, target.getWidth(), target.getHeight());
		// Corner radius is height / 8 in integer division, e.g. 10 for an 80-pixel bitmap; the
		// fill is drawn first so the border stroke lies on top of it.
		tempCanvas.drawRoundRect(bounds, target.getHeight() / 8, target.getHeight() / 8, backgroundPaint);
		tempCanvas.drawRoundRect(bounds, target.getHeight() / 8, target.getHeight() / 8, borderPaint);
		
		// Zero means no icon: commands without a case here, and a GPS state without a case, leave
		// it at zero, and then no bitmap is loaded.
		int resource = 0;
		
		switch (((CommandNode) command).getCommand()) {
		
		case MORE:
			resource = R.drawable.more_data;
			
			break;
		
		case LESS:
			resource = R.drawable.less_data;
			
			break;
			
		case MAP_MODE:
			// States are matched by identity, so any other state, including null, gets the
			// free-rotation icon.
			if (state == CompassMode.North) {
				resource = R.drawable.map_mode_north;
			} else if (state == CompassMode.FollowCompass) {
				resource = R.drawable.map_mode_follow_compass;
			} else {
				resource = R.drawable.map_mode_free;
			}
			break;
			
		case ADD_WAYPOINT:
			resource = R.drawable.flag_clean;
			break;
		case EXPORT:
			resource = R.drawable.export;
			break;
		case GPS_OFF:
			// For GPS_OFF the scene's state must be a GpsState, or the cast throws.
			GpsState gpsState = (GpsState) state;
			switch (gpsState) {
			case GPSOff:
				resource = R.drawable.sat_offline;
				break;
			case GPSOn:
				resource = R.drawable.sat_out_of_signal;
				break;
			case GPSOn1:
				resource = R.drawable.sat_weakest;
				break;
			case GPSOn2:
				resource = R.drawable.sat_weak;
				break;
			case GPSOn3:
				resource = R.drawable.sat_medium;
				break;
			case GPSOn4:
				resource = R.drawable.sat_strong;
				break;
			}
			break;
		case MAP_TYPE:
			resource = R.drawable.map_type;
			break;
		case RECORD_TRACK:
			resource = (state == RecordState.Recording) ? R.drawable.rec_clean : R.drawable.stop_clean;
			break;
		case SELECT_ALL_ACTIVE:
		case SELECT_ALL_FILES:
			if (state == SelectionMode.SelectAll) {
				resource = R.drawable.select_all;
			} else {
				resource = R.drawable.select_none;
			}
			break;
		case DELETE:
			resource = R.drawable.delete;
			break;
		case SETTINGS:
			resource = R.drawable.menu;
			break;
		case SORT:
			resource = R.drawable.sort;
			break;
		case SHARE:
			resource = R.drawable.share;
			break;
		case ZOOM_IN:
			resource = R.drawable.map_zoom_in;
			break;
		case ZOOM_OUT:
			resource = R.drawable.map_zoom_out;
			break;
		case CLOSE:
			resource = R.drawable.close_button;
			break;
		default:
			resource = 0;
			break;
		}
		
		Bitmap icon = null;
		if (resource != 0) {
			icon = IconLoader.getInstance().loadBitmapById(resource);
		}
		
		int iconSize = 0, pad = 0;
		
		if (icon != null) {
			sourceRect.set(0,  0, icon.getWidth(), icon.getHeight());
			// The icon is a square as tall as the target, inset by a sixteenth on each side; for
			// height 64, pad is 4 and iconRect spans 4 to 60.
			iconSize = target.getHeight();
			pad = Math.round(iconSize / 16f);
			iconRect.set(pad,  pad,  iconSize - pad, iconSize - pad);
			
			tempCanvas.drawBitmap(icon, sourceRect, iconRect, dim ? greyPaint : filterPaint);
		}
		
		String label;
		
		switch (((CommandNode) command).getCommand()) {
		case RECORD_TRACK:
			label = (state == RecordState.Recording ? "Start\nTrack" : "Stop\nTrack");
			break;
			
		case MAP_MODE:
			CompassMode m = (CompassMode) state;
			switch (m) {
			case FollowCompass:
				label = "Follow\nCompass";
				break;
			case North:
				label = "Look\nNorth";
				break;
			case Free:
			default:
				label = "Free\nRotation";
				break;
			}
			break;
		case GPS_OFF:
			label = (state == GpsState.GPSOff ? "Turn\nGPS On" : "Turn\nGPS Off");
			break;
		case SELECT_ALL_ACTIVE:
		case SELECT_ALL_FILES:
			label = (state == SelectionMode.SelectAll ? "Select\nAll" : "Select\nNone");
			break;
		case SORT:
			// Names the sort type that SortType.next returns after the file registry's current
			// one.
			label = "Sort by\n" + MapCommandController.sortLabel(SortType.next(GPSService.getFileRegistry().getSortType()));
			break;
		default:
			label = ((CommandNode) command).getLabel();
			break;
		}


		
		// Only the first newline splits the label; anything after it, further newlines included,
		// is drawn as the second line.
		int lineBreak = label.indexOf('\n');
		
		Paint paint = (dim ? dimTextPaint : textPaint);
		
		// Text starts at iconSize - pad beside an icon, else at a fifth of the height, since pad
		// is then 0. With two lines the second baseline sits at 0.8 of the height and the first a
		// third of the height above it; for height 90 the baselines are 42 and 72, and with an
		// icon x is 90 - 6 = 84.
		if (lineBreak >= 0) {
			float offset = 0;
			offset -= target.getHeight() / 3;
			tempCanvas.drawText(label.substring(0,  lineBreak), 
					(icon != null ? iconSize : target.getHeight() * 0.2f) - pad, 
							offset + target.getHeight() * 0.8f, paint);
			tempCanvas.drawText(label.substring(lineBreak + 1), 
					(icon != null ? iconSize : target.getHeight() * 0.2f) - pad, 
							0 + target.getHeight() * 0.8f, paint);
		} else {
			tempCanvas.drawText(label, 
					(icon != null ? iconSize : target.getHeight() * 0.2f) - pad, 
							0 + target.getHeight() * 0.8f, paint);
		}
		
		
	}
	@Override
	public final boolean acceptsItem(TreeNode item) {
		return item.getType() == NodeType.COMMAND;
	}

}
