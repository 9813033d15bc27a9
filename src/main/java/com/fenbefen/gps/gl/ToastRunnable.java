/*
 * Builds a toast from the simple text layout with the message and shows it for the long duration
 * at the top centre.
 */
package com.fenbefen.gps.gl;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.MapRenderer;
import com.fenbefen.gps.free.R;

final class ToastRunnable implements Runnable {
	private final String message;
	private final Context context;

	ToastRunnable(Context ctx, String text) {
		this.context = ctx;
		this.message = text;
	}

	@Override
	public final void run() {
		View view = LayoutInflater.from(context).inflate(R.layout.simple_text_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.main_text);
		textView.setText(message);

		Toast toast = new Toast(context);
		
		MapRenderer mapView = FidgetApplication.getActiveMapView();
		if (mapView != null) {
			// The offset is a seventh of the active map view's height but at least 100, e.g. 105
			// for a height of 735; it is stored in ToastUtil.yOffset, so when there is no map view
			// the last value is reused.
			ToastUtil.yOffset = Math.max(mapView.getViewHeight() / 7, 100);
		}
		
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ToastUtil.yOffset);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}
}
