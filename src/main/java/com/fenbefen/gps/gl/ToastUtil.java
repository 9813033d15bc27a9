package com.fenbefen.gps.gl;

import android.content.Context;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.common.UiTip;

public final class ToastUtil {

	/**
	 * Updated only when a throttled toast is actually shown. Plain showToast calls do not reset
	 * the window.
	 */
	static long lastToastTime = 0;
	
	/**
	 * Pixel offset from the top, shared by all toasts. ToastRunnable updates it while a map view
	 * exists.
	 */
	static int yOffset = 100;
	
	public static void showToast(Context ctx, String text) {
		FidgetApplication.postToMainThread(new ToastRunnable(ctx, text));
	}
	
	public static void showToast(String str) {
		showToast(FidgetApplication.getInstance(), str);
	}

	/**
	 * Show a toast if no such toast was shown in the last ten seconds
	 * and the preferences allow the given tip.
	 * 
	 * @param text the text to show
	 * @param tip the tip type
	 * @return whether the toast was shown
	 */
	public static synchronized boolean showThrottled(String text, UiTip tip) {
		long now = System.currentTimeMillis();
		
		// Any throttled toast within the last 10,000 ms blocks this one, whatever its tip.
		if (lastToastTime + 10000 > now) {
			return false;			
		}
		
		if (FidgetApplication.getPrefsManager().consumeTip(tip)) {
			showToast(FidgetApplication.getInstance().getApplicationContext(), text);
			lastToastTime = now;
			
			return true;
		}
		
		return false;

	}
	
}
