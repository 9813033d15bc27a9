/*
 * Turns the depth animator's value into the current quad's curvature, scaled by swipeThreshold;
 * with depthCurve running -1..1 and a threshold of 0.025, the curvature sweeps from -0.025 to
 * 0.025.
 */
package com.fenbefen.gps.fidget;

import com.fenbefen.gps.gl.GlPrimitive;
import com.fenbefen.gps.gl.TexturedQuad;
import com.fenbefen.gps.gl.animation.Animator;
import com.fenbefen.gps.gl.animation.AnimatorListener;

final class DepthListener implements AnimatorListener {
	final FileFidget fidget;
	public DepthListener(FileFidget fidget) {
		this.fidget = fidget;
	}
	@Override
	@SuppressWarnings("boxing")
	public void onAnimationUpdate(Animator animator) {
		GlPrimitive q = fidget.getCurrent();
		if (q != null) {
			((TexturedQuad) q).setCurvature(
					(float) (animator.getValue() * fidget.swipeThreshold));
			((TexturedQuad) q).resetBounds();
		}
	}
}
