/*
 * Shows one GPS file as a list row with drag actions. A drag below 0.25 imports the file with a
 * slide-out animation, a drag above 0.75 shows the delete dialog, and anything between toggles
 * selection with a depth animation. The scale field multiplies both the yaw from RotationListener
 * and the sideways shift in setBounds. It is -1 for import, 1 for open and 0 otherwise, so a
 * selection toggle neither turns nor shifts the row. open runs the same animation after 600 ms and
 * removes the file from the registry when it ends.
 */
package com.fenbefen.gps.fidget;

import android.graphics.RectF;

import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.common.UiTip;
import com.fenbefen.gps.gl.ComponentBase;
import com.fenbefen.gps.gl.DisplayState;
import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.RenderQuality;
import com.fenbefen.gps.gl.Scene;
import com.fenbefen.gps.gl.StateFactory;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.ToastUtil;
import com.fenbefen.gps.gl.animation.AnimatedProperty;
import com.fenbefen.gps.gl.animation.AnimationScheduler;
import com.fenbefen.gps.gl.animation.AnimationTask;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;
import com.fenbefen.gps.gl.animation.Interpolator;
import com.fenbefen.gps.gl.animation.LinearInterpolator;
import com.fenbefen.gps.ui.DeleteFilesDialog;

import java.io.File;
import java.util.ArrayList;

public final class FileFidget extends Scene {

	public static final StateFactory RENDERER = new FileFidgetFactory();
	final GpsFile item;
	@Override
	public TreeNode getCommand() {
		return item;
	}

	AnimatorListener rotationListener = new RotationListener(this);
	AnimatorListener depthListener = new DepthListener(this);
	AnimatorListener slideListener = new SlideListener(this);

	Animator rotationX;
	Animator depth;
	Animator slide;
	Animator visibility;
	AnimationTask rotationAnimation;
	AnimationTask slideAnimation;
	AnimationTask visibilityAnimation;

	FileFidget(ComponentBase screen, GpsFile item) {
		super(screen);
		this.item = item;

		rotationX = new Animator(this, AnimatedProperty.RotationX);
		depth = new Animator(this, AnimatedProperty.Depth);
		slide = new Animator(this, AnimatedProperty.Slide);
		visibility = new Animator(this, AnimatedProperty.Visibility, (byte) 0);
		rotationX.addListener(rotationListener);
		depth.addListener(depthListener);
		slide.addListener(slideListener);
	}

	/**
	 * Reaches 1 in the first 20% of the time and stays there, so the row stays turned rather than
	 * returning.
	 */
	static final Interpolator rotationCurve = new LinearInterpolator(
			new double[] { 0, 0.2, 1 },
			new double[] { 0, 1, 1 });
	static final Interpolator depthCurve = new LinearInterpolator(
			new double[] { 0, 1 },
			new double[] { -1.0, 1.0 });
	/**
	 * Holds 0 until 20%, reaches 0.1 at 30%, then 1; at t=0.65 the value is 0.55.
	 */
	static final Interpolator slideCurve = new LinearInterpolator(
			new double[] { 0, 0.2, 0.3, 1 },
			new double[] { 0, 0, 0.1, 1 });

	static final Interpolator visibilityCurve = new LinearInterpolator(
			new double[] { 0, 1 },
			new double[] { 1.0, 0 });

	/**
	 * Signed curvature magnitude; its sign follows the selection, and 0 makes the next toggle read
	 * it from the quad.
	 */
	float swipeThreshold = 0.025f;

	@Override
	public boolean onDrag(GlPrimitive q, float offsetPercent) {

		GpsFile file = item;

		if (offsetPercent < 0.25f) {
			// With scale -1 the turn and shift go in the negative direction, and with
			// clearSelection false the file stays in the registry after an import.
			scale = -1;
			animate(getCurrent(), 0, false);
			ImportThread.enableAutoFocus();
			ImportThread.enqueue(file);
			ToastUtil.showThrottled("Importing file " + file.getFile().getName()
			+ ".\nYou'll find tracks and waypoints from this file in Active screen to the left"
					, UiTip.IMPORTING_FILE);
		} else {
			// The delete dialog gets a list holding only this file.
			if (offsetPercent > 0.75f) {
				ArrayList<GpsFile> list = new ArrayList<GpsFile>();
				list.add(file);
				DeleteFilesDialog.showOrDelete(q.getRoot().getActivity(), list);
			} else {
				if (swipeThreshold == 0f) {
					swipeThreshold = ((TexturedQuad) q).getCurvature();
				}
				// Same toggle as toggleHidden, but it starts at once, and ResetScaleTask zeroes
				// scale when it ends.
				scale = 0;
				float value = Math.abs(swipeThreshold) * (file.isSelected() ? 1 : -1);
				swipeThreshold = value;
				file.setSelected( ! file.isSelected());

				AnimationTask anim = new AnimationTask(150, depth, depthCurve);
				q.getAnimationScheduler().start(anim);
				anim.setEndAction(new ResetScaleTask(this));
			}
		}
		return true;
	}

	/**
	 * Direction multiplier read by RotationListener and setBounds: -1, 0 or 1.
	 */
	float scale;

	public void open() {
		scale = 1;
		animate(getCurrent(), 600, true);
	}

	/**
	 * Schedules three 500 ms tasks with the same delay; the file is cleared after the fade only
	 * when clearSelection is set and the file is not null, while without a primitive the clearing
	 * task runs at once.
	 */
	private void animate(GlPrimitive q, int delay, boolean clearSelection) {
		File file = item.getFile();
		Runnable task = new ClearFileTask(this, file);
		if (q != null) {
			AnimationScheduler scheduler = q.getAnimationScheduler();

			rotationAnimation = new AnimationTask(500, rotationX, rotationCurve);
			slideAnimation = new AnimationTask(500, slide, slideCurve);
			visibilityAnimation = new AnimationTask(500, visibility,
					visibilityCurve);

			if (clearSelection && file != null) {
				visibilityAnimation.setEndAction(task);
			}

			scheduler.schedule(slideAnimation, delay);
			scheduler.schedule(visibilityAnimation, delay);
			scheduler.schedule(rotationAnimation, delay);
			q.getRoot().requestRender(RenderQuality.GENERIC, false);
		} else {
			task.run();
		}
	}

	public void resetPositions() {
		rotationX.setValue(0);
		slide.setValue(0);
		depth.setValue(0);
		// 1 is where visibilityCurve starts, so the row returns to its starting visibility.
		visibility.setValue(1);
	}

	public void toggleHidden(int delay) {
		GlPrimitive q = getCurrent();

		if (q != null) {
			GpsFile file = item;

			if (swipeThreshold == 0f) {
				swipeThreshold = ((TexturedQuad) q).getCurvature();
			}
			scale = 0;
			// Computed from the state before the flip, so the sign matches what pick sets
			// afterwards.
			float value = Math.abs(swipeThreshold)
					* (file.isSelected() ? 1 : -1);
			swipeThreshold = value;
			file.setSelected(!file.isSelected());

			AnimationTask anim = new AnimationTask(150, depth, depthCurve);
			q.getAnimationScheduler().schedule(anim, delay);
		}

	}

	@Override
	public void pick(GlPrimitive q) {
		TexturedQuad tq = (TexturedQuad) q;
		// A selected file gets negative curvature and an unselected one positive.
		float value = Math.abs(swipeThreshold) * (item.isSelected() ? -1 : 1) ;
		tq.setCurvature(value);
	}

	@Override
	public void setBounds(RectF rect) {
		// shift the bounds by the slide offset
		double slideFractionAvailable = 1.2;
		// Example: scale -1 and slide 0.5 shift both edges by -0.6, and scale 0 leaves the rect
		// unchanged.
		float offset = (float) (scale * slide.getValue() * slideFractionAvailable);
		rect.left += offset;
		rect.right += offset;
	}

	@Override
	public DisplayState getState() {
		return null;
	}
}
